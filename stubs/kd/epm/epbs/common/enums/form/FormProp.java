// Replacement for the EPM base library's form-property accessors, shared by the form enums.
package kd.epm.epbs.common.enums.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

public interface FormProp {
    String name();

    default String s() { return name(); }

    default long getLong(Object row) { return ((DynamicObject) row).getLong(name()); }

    default String getString(Object row) { return ((DynamicObject) row).getString(name()); }

    default Object getObject(Object row) { return ((DynamicObject) row).get(name()); }

    /** The properties of a form: its select list and a row as a map. */
    class Form {
        private final FormProp[] props;

        Form(FormProp[] props) { this.props = props; }

        public String selectFields() { return Stream.of(props).map(FormProp::name).collect(Collectors.joining(",")); }

        public Map<String, Object> getMap(Object row) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (FormProp p : props) {
                map.put(p.name(), p.getObject(row));
            }
            return map;
        }
    }
}
