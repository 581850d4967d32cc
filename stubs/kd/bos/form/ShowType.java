// Stand-in for the host platform's form show type.
package kd.bos.form;

public enum ShowType { MainNewTabPage }
