package com.valvoto.temperature.services;

/**
 * The fields stay 0 unless getTemperature sees a valid 6-byte frame.
 */
class HuManInfo {
    float temp;
    float ambientTemp;
    int dist;

    public HuManInfo() {
    }
}
