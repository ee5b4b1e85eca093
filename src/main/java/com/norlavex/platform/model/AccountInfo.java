/*
 * Holds one account's type, credentials, tokens and game role as plain fields that start as empty
 * strings or zero, so a getter returns null only if a setter stored null. The isX checks compare
 * accountType with fixed codes, so exactly one of them is true for a known code and none for any
 * other value. Setters for login, password, mobile and mail go through code(), which decides per
 * call whether the stored value is encoded. Nothing is synchronized, so an instance shared between
 * threads needs outside locking.
 */
package com.norlavex.platform.model;

import com.norlavex.support.utils.AppUtil;

/**
 * One player account as the SDK keeps it in memory and in the player table. accountType is "0"
 * guest, "1" EGLS, "2" Google, "3" Facebook, "4" WeChat, "5" QQ or "6" Crunchyroll; accountName is
 * the typed login, channelExtra the extra value a channel signs in with (CR), mobile and mail the
 * bound mobile and mail. Setters with a boolean encode the value when it is true (typed input) and
 * store it as given when false (stored values). The role fields hold the game's role
 * (AgpManager.setRoleInfo).
 */
public class AccountInfo {
    /**
     * Starting at "0" makes a new instance a guest: isGuest() is true until setAccountType stores
     * another code.
     */
    private String accountType = "0";
    private String loginType = "";
    private String accountName = "";
    private String eglsAccount = "";
    private String userPassword = "";
    private String eglsUid = "";
    private String channelUid = "";
    private String eglsToken = "";
    private String channelToken = "";
    private String displayName = "";
    private String channelExtra = "";
    private String mobile = "";
    private String mail = "";
    private String serverId = "";
    private String serverName = "";
    private String roleId = "";
    private String roleName = "";
    /**
     * The role numbers start at 0 and nothing here checks their range or sign.
     */
    private int roleLevel = 0;
    private int roleBalance = 0;
    private int vipLevel = 0;

    /**
     * With isEncode true the value passes through AppUtil.enCode; with false it comes back
     * unchanged. For example, setMail(m, false) stores m as given, which suits a value read back
     * from storage that was encoded when first typed.
     */
    private static String code(String value, boolean isEncode) {
        return isEncode ? AppUtil.enCode(value) : value;
    }

    public String getAccountType() {return accountType;}
    public void setAccountType(String accountType) {this.accountType = accountType;}
    /**
     * Each check puts the literal first, so a null accountType makes every isX return false
     * instead of throwing.
     */
    public boolean isGuest() {return "0".equals(accountType);}
    public boolean isEglsAccount() {return "1".equals(accountType);}
    public boolean isGoogleAccount() {return "2".equals(accountType);}
    public boolean isFacebookAccount() {return "3".equals(accountType);}
    public boolean isWeChatAccount() {return "4".equals(accountType);}
    public boolean isQQAccount() {return "5".equals(accountType);}
    public boolean isCRAccount() {return "6".equals(accountType);}

    public String getLoginType() {return loginType;}
    public void setLoginType(String loginType) {this.loginType = loginType;}

    public String getAccountName() {return accountName;}
    /**
     * Pass true only for raw typed input; passing true for a value that is already encoded would
     * encode it twice.
     */
    public void setAccountName(String accountName, boolean isEncode) {this.accountName = code(accountName, isEncode);}

    public String getEglsAccount() {return eglsAccount;}
    public void setEglsAccount(String eglsAccount, boolean isEncode) {this.eglsAccount = code(eglsAccount, isEncode);}

    public String getUserPassword() {return userPassword;}
    /**
     * The password is encoded the same way as the other typed values when isEncode is true, so
     * getUserPassword returns whatever form was stored.
     */
    public void setUserPassword(String userPassword, boolean isEncode) {this.userPassword = code(userPassword, isEncode);}

    public String getEglsUid() {return eglsUid;}
    public void setEglsUid(String eglsUid) {this.eglsUid = eglsUid;}

    public String getChannelUid() {return channelUid;}
    public void setChannelUid(String channelUid) {this.channelUid = channelUid;}

    public String getEglsToken() {return eglsToken;}
    public void setEglsToken(String eglsToken) {this.eglsToken = eglsToken;}

    public String getChannelToken() {return channelToken;}
    public void setChannelToken(String channelToken) {this.channelToken = channelToken;}

    public String getDisplayName() {return displayName;}
    public void setDisplayName(String displayName) {this.displayName = displayName;}

    public String getChannelExtra() {return channelExtra;}
    public void setChannelExtra(String channelExtra) {this.channelExtra = channelExtra;}

    public String getMobile() {return mobile;}
    public void setMobile(String mobile, boolean isEncode) {this.mobile = code(mobile, isEncode);}

    public String getMail() {return mail;}
    public void setMail(String mail, boolean isEncode) {this.mail = code(mail, isEncode);}

    public String getServerId() {return serverId;}
    public void setServerId(String serverId) {this.serverId = serverId;}

    public void setServerName(String serverName) {this.serverName = serverName;}

    public String getRoleId() {return roleId;}
    public void setRoleId(String roleId) {this.roleId = roleId;}

    public void setRoleName(String roleName) {this.roleName = roleName;}

    public int getRoleLevel() {return roleLevel;}
    public void setRoleLevel(int roleLevel) {this.roleLevel = roleLevel;}

    public void setRoleBalance(int roleBalance) {this.roleBalance = roleBalance;}

    public int getVipLevel() {return vipLevel;}
    public void setVipLevel(int vipLevel) {this.vipLevel = vipLevel;}
}
