package com.elridor.core.model.base.api;

public enum UiWaitTypes {
    None("<none>"),
    BeforeWait("beforeWait"),
    AfterWait("afterWait"),
    AutoRetry("autoRetry")
    ;

    private String uiWaitType;

    UiWaitTypes(String uiWaitType){
        this.uiWaitType = uiWaitType;
    }

    public String getUiWaitType(){
        return uiWaitType;
    }

}
