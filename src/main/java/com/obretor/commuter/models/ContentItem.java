/*
 * Read-only record of one content entry with a code, title, uuid and int-typed fields such as
 * is_voucher. It has no setters and its constructor sets nothing, so a new instance holds zeros
 * and nulls.
 */
package com.obretor.commuter.models;

public class ContentItem {
    private int id;
    private String code;
    private String title;
    private String uuid;
    private int email;
    private int is_completed;
    private int is_voucher;
    private int nthOrder;

    public String getCode() {
        return code;
    }

    public int getIsVoucher() {
        return is_voucher;
    }

    public String getTitle() {
        return title;
    }

    public String getUuid() {
        return uuid;
    }

    public ContentItem(){

    }
    @Override
    public String toString() {
        // nthOrder is printed only when it is non-zero: with 3 the text ends ", nthOrder=3}", and
        // with 0 it closes right after is_voucher.
        return "ContentItem{" +
                "id=" + id +
                ", code='" + code + '\'' +
                ", title='" + title + '\'' +
                ", uuid='" + uuid + '\'' +
                ", email=" + email +
                ", is_completed=" + is_completed +
                ", is_voucher=" + is_voucher +
                (nthOrder != 0 ? ", nthOrder=" + nthOrder : "") +
                '}';
    }
}
