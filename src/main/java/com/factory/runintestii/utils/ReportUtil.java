package com.factory.runintestii.utils;

import java.io.Serializable;

/**
 * One report row: how many results an item gave and how many of them failed. Saved in report.dat.
 */
public class ReportUtil implements Serializable {
    private static final long serialVersionUID = 1L;
    public int total;
    public int fail;
}
