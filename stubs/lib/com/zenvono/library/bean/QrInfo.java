// Stand-in for the Zenvono QR library (vendor gate protocol, not available): the QR data the server gives.
package com.zenvono.library.bean;

public class QrInfo {

    private int refreshInterval;
    private String processKey;
    private byte flag;
    private String mobile;
    private String accountToken;
    private String accountCertCode;
    private String channelMac;
    private String reserved;
    private String cardType;
    private String dataMac;
    private String factor;

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String getProcessKey() {
        return processKey;
    }

    public void setProcessKey(String processKey) {
        this.processKey = processKey;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAccountToken() {
        return accountToken;
    }

    public void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    public String getAccountCertCode() {
        return accountCertCode;
    }

    public void setAccountCertCode(String accountCertCode) {
        this.accountCertCode = accountCertCode;
    }

    public String getChannelMac() {
        return channelMac;
    }

    public void setChannelMac(String channelMac) {
        this.channelMac = channelMac;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getDataMac() {
        return dataMac;
    }

    public void setDataMac(String dataMac) {
        this.dataMac = dataMac;
    }

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }
}
