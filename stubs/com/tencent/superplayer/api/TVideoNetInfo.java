// Stand-in for the video player SDK's stream information (com.tencent.superplayer.api.TVideoNetInfo):
// the plain player never reports one.
package com.tencent.superplayer.api;

import java.util.ArrayList;

public class TVideoNetInfo {
    private final ArrayList<DefinitionInfo> definitionList = new ArrayList<>();
    private DefinitionInfo currentDefinition;

    public ArrayList<DefinitionInfo> getDefinitionList() {
        return definitionList;
    }

    public DefinitionInfo getCurrentDefinition() {
        return currentDefinition;
    }

    public static class DefinitionInfo {
        private String defn;
        private String defnName;

        public String getDefn() {
            return defn;
        }

        public String getDefnName() {
            return defnName;
        }
    }
}
