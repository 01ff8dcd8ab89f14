/*
 * Mutable record for a logged-in user holding an id, phone, password, acspideruserid, frCreated
 * and imUserName. Every field is a boxed or reference type, so any of them can be null. This is
 * the case for all fields after the no-argument constructor, and for all but id after the id-only
 * one.
 */
package com.alnelin.acspider.dao;

public class LoginUser {

    private Long id;
    private String phone;
    /**
     * Held exactly as set; this class applies no transformation to it.
     */
    private String password;
    private Long acspideruserid;
    /**
     * Boxed Boolean, so getFrCreated may return null, and unboxing that into a boolean throws
     * NullPointerException.
     */
    private Boolean frCreated;
    private String imUserName;

    public LoginUser() {
    }

    /**
     * Sets only id; the other five fields stay null.
     */
    public LoginUser(Long id) {
        this.id = id;
    }

    public LoginUser(Long id, String phone, String password, Long acspideruserid, Boolean frCreated, String imUserName) {
        this.id = id;
        this.phone = phone;
        this.password = password;
        this.acspideruserid = acspideruserid;
        this.frCreated = frCreated;
        this.imUserName = imUserName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getAcspideruserid() {
        return acspideruserid;
    }

    public void setAcspideruserid(Long acspideruserid) {
        this.acspideruserid = acspideruserid;
    }

    public Boolean getFrCreated() {
        return frCreated;
    }

    public void setFrCreated(Boolean frCreated) {
        this.frCreated = frCreated;
    }

    public String getImUserName() {
        return imUserName;
    }

    public void setImUserName(String imUserName) {
        this.imUserName = imUserName;
    }

}
