/*
 * Pairs a device node with an integer status as one queue item; the no-argument form holds null
 * and 0.
 */
package com.evvalia.tmapp.ui.adapter.loader;

import com.evvalia.tmapp.data.TMDeviceNode;

public class TMDeviceTask {
    public TMDeviceNode node;
    public int status;

    public TMDeviceTask() {
        this.node = null;
        this.status = 0;
    }

    public TMDeviceTask(TMDeviceNode node, int status) {
        this.node = node;
        this.status = status;
    }
}
