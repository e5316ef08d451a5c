/*
 * Holds one server entry as a serializable bean: identity values (id, server_id), connection
 * settings (ip, port, password, encryption, protocol and confuse values), the user_* and obfs
 * fields, and values used for display or sorting such as delay, node_type, flags, group name and
 * remark. Every instance field has a matching getter and setter that stores or returns it
 * unchanged, with no validation and no derived values. The two constructors fill only id,
 * server_id, server_region, delay and, in one of them, node_type. toString prints only part of the
 * fields.
 */
package com.ft.login.bean;

import java.io.Serializable;

public class ServerInfoData implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after the class changes;
     * changing this value makes previously serialized data fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -4355211565891955632L;
    /**
     * The Integer and Long fields without an initializer start as null, so a caller that unboxes
     * getId, getServer_type, getState, getDelay or similar into a primitive gets a
     * NullPointerException on a bean where that value was never set.
     */
    private Integer id;
    private Integer server_id;//服务器id
    private Integer server_type;
    private String server_name;//服务器名称
    private String server_region;//服务器地区
    private String server_ip;//服务器ip
    private String server_port;//服务器端口
    private String server_pwd;//服务器密码
    private String encryption;
    private String protocol;
    private String protocol_param;
    private String confuse;
    private String confuse_param;
    private Integer node_class;
    /**
     * Unlike the other boxed fields, default_server starts at 0, so getDefault_server returns 0
     * rather than null until a setter changes it.
     */
    private Integer default_server = 0;
    private String address;
    private String port;
    private String users_id;
    private String user_alterId;
    private String user_security;
    private String user_network;
    private String user_header_type;
    private Integer state;
    private String user_email;
    private String obfs;
    private String obfs_param;
    private Long delay;//服务器延时
    private Integer node_type;//服务器类型
    /**
     * connect_ip and smooth_flag also start at 0 instead of null, for the same reason as
     * default_server.
     */
    private Integer connect_ip = 0;//连接类型，默认0
    private Integer smooth_flag = 0;//流畅标志，默认0
    /**
     * jam_flag is a primitive int, so it defaults to 0 and can never be null, unlike the boxed
     * flags above.
     */
    private int jam_flag = 0;
    /**
     * These four String fields start as "" while the other Strings start as null, so their getters
     * return an empty string unless a setter is given null.
     */
    private String attach = "";//附加线路
    private String country_icon = "";
    private String groupName = "";  //分组名称
    private String remark = "";//备注


    /**
     * Leaves every field at its declared initializer: 0 for default_server, connect_ip,
     * smooth_flag and jam_flag, "" for the four initialized Strings, null for the rest.
     */
    public ServerInfoData() {
    }

    /**
     * @param id：id
     * @param server_id：服务器 id
     * @param server_region：地区
     * @param delay：延时
     */
    public ServerInfoData(int id, int server_id, String server_region, Long delay) {
        // The int arguments are autoboxed, so this constructor never leaves id or server_id null;
        // node_type and all other fields keep their initializers.
        this.id = id;
        this.server_id = server_id;
        this.server_region = server_region;
        this.delay = delay;
    }

    /**
     * Repeats the assignments of the four-argument constructor instead of delegating to it, so
     * both must be edited together when those shared fields change; node_type is autoboxed from
     * int and therefore non-null here.
     */
    public ServerInfoData(int id, int server_id, String server_region, Long delay, int node_type) {
        this.id = id;
        this.server_id = server_id;
        this.server_region = server_region;
        this.delay = delay;
        this.node_type = node_type;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public void setServer_type(Integer server_type) {
        this.server_type = server_type;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public void setServer_region(String server_region) {
        this.server_region = server_region;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }

    public void setServer_port(String server_port) {
        this.server_port = server_port;
    }

    public void setServer_pwd(String server_pwd) {
        this.server_pwd = server_pwd;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setProtocol_param(String protocol_param) {
        this.protocol_param = protocol_param;
    }

    public void setConfuse(String confuse) {
        this.confuse = confuse;
    }

    public void setConfuse_param(String confuse_param) {
        this.confuse_param = confuse_param;
    }

    public void setNode_class(Integer node_class) {
        this.node_class = node_class;
    }

    public void setDefault_server(Integer default_server) {
        this.default_server = default_server;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

    public void setNode_type(Integer node_type) {
        this.node_type = node_type;
    }

    public void setConnect_ip(Integer connect_ip) {
        this.connect_ip = connect_ip;
    }

    public void setSmooth_flag(Integer smooth_flag) {
        this.smooth_flag = smooth_flag;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setCountry_icon(String country_icon) {
        this.country_icon = country_icon;
    }

    /**
     * Takes a primitive int, unlike the Integer setters, so callers cannot pass null for this
     * flag.
     */
    public void setJam_flag(int jam_flag) {
        this.jam_flag = jam_flag;
    }

    public int getJam_flag() {
        return jam_flag;
    }

    public String getCountry_icon() {
        return country_icon;
    }

    public String getRemark() {
        return remark;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getAttach() {
        return attach;
    }

    public Integer getConnect_ip() {
        return connect_ip;
    }

    public Integer getSmooth_flag() {
        return smooth_flag;
    }

    public Integer getNode_type() {
        return node_type;
    }

    /**
     * Returns the stored Long as is; it is null when neither a constructor nor setDelay supplied a
     * value.
     */
    public Long getDelay() {
        return delay;
    }

    public Integer getId() {
        return id;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public Integer getServer_type() {
        return server_type;
    }

    public String getServer_name() {
        return server_name;
    }

    public String getServer_region() {
        return server_region;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public String getServer_port() {
        return server_port;
    }

    public String getServer_pwd() {
        return server_pwd;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProtocol_param() {
        return protocol_param;
    }

    public String getConfuse() {
        return confuse;
    }

    public String getConfuse_param() {
        return confuse_param;
    }

    public Integer getNode_class() {
        return node_class;
    }

    public Integer getDefault_server() {
        return default_server;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsers_id() {
        return users_id;
    }

    public void setUsers_id(String users_id) {
        this.users_id = users_id;
    }

    public String getUser_alterId() {
        return user_alterId;
    }

    public void setUser_alterId(String user_alterId) {
        this.user_alterId = user_alterId;
    }

    public String getUser_security() {
        return user_security;
    }

    public void setUser_security(String user_security) {
        this.user_security = user_security;
    }

    public String getUser_network() {
        return user_network;
    }

    public void setUser_network(String user_network) {
        this.user_network = user_network;
    }

    public String getUser_header_type() {
        return user_header_type;
    }

    public void setUser_header_type(String user_header_type) {
        this.user_header_type = user_header_type;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getObfs() {
        return obfs;
    }

    public void setObfs(String obfs) {
        this.obfs = obfs;
    }

    public String getObfs_param() {
        return obfs_param;
    }

    public void setObfs_param(String obfs_param) {
        this.obfs_param = obfs_param;
    }

    @Override
    public String toString() {
        // Prints the fields from id through node_class plus default_server, delay and node_type,
        // server_pwd included; address, port, the user_* fields, state, obfs values, connect_ip,
        // smooth_flag, jam_flag, attach, country_icon, groupName and remark do not appear.
        return "ServerInfoData{" +
                "id=" + id +
                ", server_id=" + server_id +
                ", server_type=" + server_type +
                ", server_name='" + server_name + '\'' +
                ", server_region='" + server_region + '\'' +
                ", server_ip='" + server_ip + '\'' +
                ", server_port='" + server_port + '\'' +
                ", server_pwd='" + server_pwd + '\'' +
                ", encryption='" + encryption + '\'' +
                ", protocol='" + protocol + '\'' +
                ", protocol_param='" + protocol_param + '\'' +
                ", confuse='" + confuse + '\'' +
                ", confuse_param='" + confuse_param + '\'' +
                ", node_class=" + node_class +
                ", default_server=" + default_server +
                ", delay=" + delay +
                ", node_type=" + node_type +
                '}';
    }
}
