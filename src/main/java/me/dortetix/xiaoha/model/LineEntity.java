/*
 * Holds the settings of one line as fifteen private fields, each with a plain getter and setter
 * pair and no validation, conversion or link between fields. Values arrive only through the
 * setters, so a string field that was never set reads back as null and an int field as 0.
 */
package me.dortetix.xiaoha.model;

public class LineEntity {
    /**
     * The snake_case field names are repeated exactly in the accessor names, such as getIs_cdn and
     * setIs_cdn, so renaming a field means renaming both of its accessors too.
     */
    private int is_cdn;
    private String server_domain;
    private String protocol;
    private String security;
    private String network;
    private String ws_host;
    private String ws_path;
    /**
     * setServer_port stores whatever int it is given, including 0 or a negative value, because no
     * range is enforced in this class.
     */
    private int server_port;
    private String server_pwd;
    private String server_name;

    /**
     * config_json is declared near the bottom of the class, which Java allows a method to read
     * regardless of where the field appears.
     */
    public String getConfig_json() {
        return config_json;
    }

    public int getIs_cdn() {
        return is_cdn;
    }

    public String getNetwork() {
        return network;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getSecurity() {
        return security;
    }

    public String getServer_country() {
        return server_country;
    }

    public String getServer_domain() {
        return server_domain;
    }

    public int getServer_lv() {
        return server_lv;
    }

    public String getServer_name() {
        return server_name;
    }

    public int getServer_port() {
        return server_port;
    }

    public String getServer_pwd() {
        return server_pwd;
    }

    public String getServer_remark() {
        return server_remark;
    }

    public int getServer_state() {
        return server_state;
    }

    public String getWs_host() {
        return ws_host;
    }

    public String getWs_path() {
        return ws_path;
    }


    /**
     * Every setter assigns its argument directly, so passing null stores null and the matching
     * getter returns it later.
     */
    public void setConfig_json(String config_json) {
        this.config_json = config_json;
    }

    public void setIs_cdn(int is_cdn) {
        this.is_cdn = is_cdn;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public void setServer_country(String server_country) {
        this.server_country = server_country;
    }

    public void setServer_domain(String server_domain) {
        this.server_domain = server_domain;
    }

    public void setServer_lv(int server_lv) {
        this.server_lv = server_lv;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public void setServer_port(int server_port) {
        this.server_port = server_port;
    }

    public void setServer_pwd(String server_pwd) {
        this.server_pwd = server_pwd;
    }

    public void setServer_remark(String server_remark) {
        this.server_remark = server_remark;
    }

    public void setServer_state(int server_state) {
        this.server_state = server_state;
    }

    public void setWs_host(String ws_host) {
        this.ws_host = ws_host;
    }

    public void setWs_path(String ws_path) {
        this.ws_path = ws_path;
    }

    /**
     * These five fields behave like the ones at the top. Their position has no effect because none
     * has an initializer.
     */
    private String config_json;
    private String server_country;
    private int server_lv;
    private String server_remark;
    private int server_state;


}
