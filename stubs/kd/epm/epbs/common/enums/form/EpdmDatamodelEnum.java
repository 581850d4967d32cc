// Replacement for the EPM base library's form enum of main models (epdm_datamodel).
package kd.epm.epbs.common.enums.form;

public enum EpdmDatamodelEnum implements FormProp {
    id, number, name, type, table, remark, catalog, appid, tableexists, bizext, dsmulti, databaselink;

    public static String getFormId() { return "epdm_datamodel"; }

    public static Form get() { return new Form(values()); }
}
