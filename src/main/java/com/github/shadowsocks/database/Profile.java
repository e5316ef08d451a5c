package com.github.shadowsocks.database;

import com.ft.login.bean.ServerInfoData;
import com.j256.ormlite.field.DatabaseField;

/**
 * One node as an SSR profile row (ORMLite). The server fields come from the node list's
 * ServerInfoData; host is stored as the server sends it (encrypted). localPort is the local SOCKS
 * port the tunnel listens on, a setting carried from the current profile onto new ones.
 */
public class Profile {

    @DatabaseField(generatedId = true)
    public int id = 0;

    @DatabaseField
    public String name = "";

    @DatabaseField
    public String host = "";

    @DatabaseField
    public int remotePort = 0;

    @DatabaseField
    public String password = "";

    @DatabaseField
    public String method = "";

    @DatabaseField
    public String protocol = "";

    @DatabaseField
    public String protocol_param = "";

    @DatabaseField
    public String obfs = "";

    @DatabaseField
    public String obfs_param = "";

    @DatabaseField
    public int localPort = 1080;

    @DatabaseField
    public int server_id = -1;

    @DatabaseField
    public String server_region = "";

    @DatabaseField
    public String country_icon = "";

    /** 1 marks the default node; 0 any other. */
    @DatabaseField
    public int default_server = 0;

    /** Takes the node's fields; null strings become "", a non-numeric port 0. */
    public void setServerInfo(ServerInfoData data) {
        server_id = data.getServer_id() != null ? data.getServer_id() : -1;
        name = orEmpty(data.getServer_name());
        server_region = orEmpty(data.getServer_region());
        country_icon = orEmpty(data.getCountry_icon());
        host = orEmpty(data.getServer_ip());
        try {
            remotePort = Integer.parseInt(orEmpty(data.getServer_port()).trim());
        } catch (NumberFormatException e) {
            remotePort = 0;
        }
        password = orEmpty(data.getServer_pwd());
        method = orEmpty(data.getEncryption());
        protocol = orEmpty(data.getProtocol());
        protocol_param = orEmpty(data.getProtocol_param());
        obfs = orEmpty(data.getConfuse());
        obfs_param = orEmpty(data.getConfuse_param());
        default_server = data.getDefault_server() != null ? data.getDefault_server() : 0;
    }

    /** Carries the local settings of an earlier profile onto this one. */
    public void extendProfile(Profile pro) {
        localPort = pro.localPort;
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
