/*
 * Mutable holder for one log record's fields, filled and read by other code.
 */
package com.jallaren.antivirus.log;

public class LogItem {
    public int category;
    public int type;
    public String descript;
    public String virusname;
    public String time;
    public String filename;
    public int number;
}
