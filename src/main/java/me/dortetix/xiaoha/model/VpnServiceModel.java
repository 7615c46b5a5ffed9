/*
 * Holds one server entry: an id, integer flags and level, names in two fields, address, country,
 * IP, name, remark and state. Every setter stores its argument as given except setVpn_remark,
 * which turns null into an empty string.
 */
package me.dortetix.xiaoha.model;

/**
 * 服务器对象
 */

public class VpnServiceModel {

    /**
     * Int fields start at 0 and String fields at null until their setters run; no setter here
     * checks a range, format or duplicate id.
     */
    private int id;
    private int is_ban;
    private int is_vip;
    private String nickname;
    private String nickname_en;
    private String vpn_addr;
    private String vpn_country;
    private String vpn_ip;
    private int vpn_lv;
    private String vpn_name;
    private String vpn_remark;
    private int vpn_state;

    public int getId() {
        return id;
    }

    public int getIs_ban() {
        return is_ban;
    }

    public int getIs_vip() {
        return is_vip;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNickname_en() {
        return nickname_en;
    }

    public String getVpn_addr() {
        return vpn_addr;
    }

    public String getVpn_country() {
        return vpn_country;
    }

    public String getVpn_ip() {
        return vpn_ip;
    }

    public int getVpn_lv() {
        return vpn_lv;
    }

    public String getVpn_name() {
        return vpn_name;
    }

    /**
     * Still returns null if setVpn_remark was never called, because the field starts null; only
     * the setter does the null replacement.
     */
    public String getVpn_remark() {
        return vpn_remark;
    }

    public int getVpn_state() {
        return vpn_state;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIs_ban(int is_ban) {
        this.is_ban = is_ban;
    }

    public void setIs_vip(int is_vip) {
        this.is_vip = is_vip;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNickname_en(String nickname_en) {
        this.nickname_en = nickname_en;
    }

    public void setVpn_addr(String vpn_addr) {
        this.vpn_addr = vpn_addr;
    }

    public void setVpn_country(String vpn_country) {
        this.vpn_country = vpn_country;
    }

    public void setVpn_ip(String vpn_ip) {
        this.vpn_ip = vpn_ip;
    }

    public void setVpn_lv(int vpn_lv) {
        this.vpn_lv = vpn_lv;
    }

    public void setVpn_name(String vpn_name) {
        this.vpn_name = vpn_name;
    }

    public void setVpn_remark(String vpn_remark) {
        // Null is stored as an empty string, so after any call to this setter the getter never
        // yields null, e.g. setVpn_remark(null) then getVpn_remark() gives "".
        if (vpn_remark == null) {
            this.vpn_remark = "";
        } else {
            this.vpn_remark = vpn_remark;
        }
    }

    public void setVpn_state(int vpn_state) {
        this.vpn_state = vpn_state;
    }
}
