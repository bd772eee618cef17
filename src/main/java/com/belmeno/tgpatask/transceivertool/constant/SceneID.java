package com.belmeno.tgpatask.transceivertool.constant;

/**
 * The game scene that tasks run in: the start-up (initByXid) or the main UI (init).
 */
public enum SceneID {
    START("start_up"),
    MAIN_UI("mainUI");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
