/*
 * Republishes the Comm.PRODUCE value as an app config constant.
 */
package com.pelvovo.smartmetro.config;

import com.ucitychina.iafc.intercon.Comm;

public class AppConfig {
    public static final int PRODUCE_CODE = Comm.PRODUCE;
}
