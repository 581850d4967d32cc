// Replacement for the EPM base library's form enum of main-model field definitions (epdm_dm_preset).
package kd.epm.epbs.common.enums.form;

public enum EpdmDmPresetEnum implements FormProp {
    id, mainmodel, datamodel, field, name, datatype, length, ispk, label, defvalue;

    public static String getFormId() { return "epdm_dm_preset"; }

    public static Form get() { return new Form(values()); }
}
