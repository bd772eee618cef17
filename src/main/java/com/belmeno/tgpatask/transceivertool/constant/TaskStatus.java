package com.belmeno.tgpatask.transceivertool.constant;

/**
 * States of a queued task. TODO, DOING and REDO still wait for the worker; SUCCESS, FAILED and
 * DISCARD are final and get reported once, after which the task is UPLOAD.
 */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    SUCCESS(3),
    FAILED(4),
    UPLOAD(5),
    DISCARD(6);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
