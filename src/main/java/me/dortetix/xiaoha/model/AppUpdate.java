/*
 * Holds one app update record (a message text, a URL and an integer version code), read and
 * written only through plain getters and setters that do no checks.
 */
package me.dortetix.xiaoha.model;

/**
 * app
 * 更新对象
 */

public class AppUpdate {
    private String update_message;
    private String url;
    private int ver_code;

    public String getUpdate_message() {
        return update_message;
    }

    public String getUrl() {
        return url;
    }

    public int getVer_code() {
        return ver_code;
    }

    public void setUpdate_message(String update_message) {
        this.update_message = update_message;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVer_code(int ver_code) {
        this.ver_code = ver_code;
    }
}
