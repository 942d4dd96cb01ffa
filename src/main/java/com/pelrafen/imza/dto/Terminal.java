/*
 * Pairs a terminal name with a serial number as a mutable bean; @Data adds equals, hashCode and
 * toString over both fields.
 */
package com.pelrafen.imza.dto;

import lombok.Data;

@Data
public class Terminal {

    private String Name;
    private String SerialNumber;

    public String getName() {
        return Name;
    }

    public String getSerialNumber() {
        return SerialNumber;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setSerialNumber(String SerialNumber) {
        this.SerialNumber = SerialNumber;
    }
}
