/*
 * Exposes a parsed reply's code and line list through getters; nothing here sets them.
 */
package me.dortetix.xiaoha.model;

import java.util.List;

/**
 * The line API's reply: a code (0 is success) and the lines.
 */
public class VpnServiceJson {
    private int code;
    private List<VpnServiceModel> data;

    public int getCode() {
        return code;
    }

    public List<VpnServiceModel> getData() {
        return data;
    }
}
