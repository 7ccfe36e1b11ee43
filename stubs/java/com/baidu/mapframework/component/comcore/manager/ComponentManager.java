// Stand-in for the host map app's component manager: cloud control and the host's own pages.
package com.baidu.mapframework.component.comcore.manager;

import com.baidu.mapframework.api.ComAPIManager;
import com.baidu.mapframework.component.comcore.exception.ComException;
import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;

import java.util.HashMap;

public class ComponentManager {
    private static final ComponentManager INSTANCE = new ComponentManager();
    private final HashMap<String, String> cloudControl = new HashMap<>();
    /** Host-side: the last request dispatched, requested or invoked. */
    public volatile ComRequest lastRequest;

    public static ComponentManager getComponentManager() {
        return INSTANCE;
    }

    public String getComponentCloudControlContent(String key) {
        return cloudControl.get(key);
    }

    /** Host-side hook: the cloud-control content of a component (null removes it). */
    public void setComponentCloudControlContent(String key, String content) {
        cloudControl.put(key, content);
    }

    /** The host's pages (map frame, web pages, share, route search) are not part of the stand-in. */
    public void dispatch(ComRequest request) throws ComException {
        lastRequest = request;
    }

    /** request_login_info opens the sign-in page; the handler is called once sign-in ends. */
    public void request(ComRequest request, ComResponseHandler<Object> handler) throws ComException {
        lastRequest = request;
        if ("request_login_info".equals(request.getParams().getTargetParameter())) {
            ComAPIManager.getComAPIManager().getSettingsAPI().goToSmsLogin(handler);
        }
    }

    public void invoke(ComRequest request) throws ComException {
        lastRequest = request;
        if ("invoke_logout".equals(request.getParams().getTargetParameter())) {
            ComAPIManager.getComAPIManager().getSettingsAPI().logout();
        }
    }
}
