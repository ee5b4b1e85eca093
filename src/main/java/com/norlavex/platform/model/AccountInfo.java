package com.norlavex.platform.model;

import com.norlavex.support.utils.AppUtil;

/**
 * One player account as the SDK keeps it in memory and in the player table. The members hold:
 * status = account type ("0" guest, "1" EGLS, "2" Google, "3" Facebook, "4" WeChat, "5" QQ,
 * "6" Crunchyroll), token = login type, accountName = typed login, password = EGLS account,
 * phone = login password, nickname = EGLS uid, avatar = channel uid, email = EGLS token,
 * region = channel token, birthday = display name, message = extra channel token (CR),
 * mobile and idCard = bound mobile and mail. Setters with a boolean encode the value when it is
 * true (typed input) and store it as given when false (stored values). The role fields hold the
 * game's role: agreementUrl = server id, policyUrl = server name, country = role id,
 * realName = role name, userType = role level, gender = role balance, age = VIP level.
 */
public class AccountInfo {
    private String status = "0";
    private String token = "";
    private String accountName = "";
    private String password = "";
    private String phone = "";
    private String nickname = "";
    private String avatar = "";
    private String email = "";
    private String region = "";
    private String birthday = "";
    private String message = "";
    private String mobile = "";
    private String idCard = "";
    private String agreementUrl = "";
    private String policyUrl = "";
    private String country = "";
    private String realName = "";
    private int userType = 0;
    private int gender = 0;
    private int age = 0;

    private static String code(String value, boolean isEncode) {
        return isEncode ? AppUtil.enCode(value) : value;
    }

    public String getStatus() {return status;}
    public void setStatus(String status) {this.status = status;}
    public boolean isGuest() {return "0".equals(status);}
    public boolean isStatusZero() {return "0".equals(status);}
    public boolean isEglsAccount() {return "1".equals(status);}

    /** Channel icons of the welcome banner. */
    public boolean isKr76Channel() {return "0".equals(status);}
    public boolean isKr75Channel() {return "1".equals(status);}
    public boolean isKr111Channel() {return "4".equals(status);}
    public boolean isKr102Channel() {return "5".equals(status);}
    public boolean isKr77Channel() {return "2".equals(status);}
    public boolean isKr69Channel() {return "3".equals(status);}
    public boolean isKr136Channel() {return "6".equals(status);}

    /** Channel tips of the user center: Google, Facebook, WeChat, QQ, Crunchyroll. */
    public boolean isTip68Channel() {return "2".equals(status);}
    public boolean isTip69Channel() {return "3".equals(status);}
    public boolean isTip70Channel() {return "4".equals(status);}
    public boolean isTip71Channel() {return "5".equals(status);}
    public boolean isTip76Channel() {return "6".equals(status);}

    public String getToken() {return token;}
    public void setToken(String token) {this.token = token;}

    public String getAccountName() {return accountName;}
    public void setAccountName(String accountName, boolean isEncode) {this.accountName = code(accountName, isEncode);}

    public String getPassword() {return password;}
    public void setPassword(String password, boolean isEncode) {this.password = code(password, isEncode);}

    public String getPhone() {return phone;}
    public void setPhone(String phone, boolean isEncode) {this.phone = code(phone, isEncode);}

    public String getNickname() {return nickname;}
    public void setNickname(String nickname) {this.nickname = nickname;}

    public String getAvatar() {return avatar;}
    public void setAvatar(String avatar) {this.avatar = avatar;}

    public String getEmail() {return email;}
    public void setEmail(String email) {this.email = email;}

    public String getRegion() {return region;}
    public void setRegion(String region) {this.region = region;}

    public String getBirthday() {return birthday;}
    public void setBirthday(String birthday) {this.birthday = birthday;}

    public String getMessage() {return message;}
    public void setMessage(String message) {this.message = message;}

    public String getMobile() {return mobile;}
    public void setMobile(String mobile, boolean isEncode) {this.mobile = code(mobile, isEncode);}

    public String getIdCard() {return idCard;}
    public void setIdCard(String idCard, boolean isEncode) {this.idCard = code(idCard, isEncode);}

    public String getAgreementUrl() {return agreementUrl;}
    public void setAgreementUrl(String agreementUrl) {this.agreementUrl = agreementUrl;}

    public void setPolicyUrl(String policyUrl) {this.policyUrl = policyUrl;}

    public String getCountry() {return country;}
    public void setCountry(String country) {this.country = country;}

    public void setRealName(String realName) {this.realName = realName;}

    public int getUserType() {return userType;}
    public void setUserType(int userType) {this.userType = userType;}

    public void setGender(int gender) {this.gender = gender;}

    public int getAge() {return age;}
    public void setAge(int age) {this.age = age;}
}
