/*
 * Carries an AI command's target form id and a map of named parameters. The public constants name
 * the keys used in that map. BILLNO and OPEN_MENU_BILLNO share the value "billNo", so both address
 * the same entry.
 */
package kd.bos.entity.api;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AICommandParameter {
        
	public static final String SHOW_VOICE_MESSAGE = "msg", INTERVAL = "interval", REDIRECT_URL = "redirectUrl",
			  OPEN_MENU_PKID = "pkId", OPEN_MENU_FORMID = "formId", OPEN_MENU_BILLNO = "billNo",
			  OPEN_MENU_MENUID = "menuId", OPEN_MENU_BIZAPPID = "bizappId",
			  ACTION = "action", PARAMETERS = "parameters", UINAME = "uiname", BILLNO = "billNo", BILLNO_SEARCH_LIMIT = "billNoSearchLimit",IS_AI_VOICE_REQUEST = "isAIVoiceRequest";
    
	private String formId;

    private Map<String, Object> para;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Map<String, Object> getPara() {
		return para;
	}

	public void setPara(Map<String, Object> para) {
		this.para = para;
	}
	
	/**
	 * No map is created by default, so setPara must be called before getParameter or setParameter;
	 * otherwise these throw NullPointerException.
	 */
	public Object getParameter(String key){
		return para.get(key);
	}
	
	public void setParameter(String key, Object value){
		para.put(key, value);
	}
	
	/**
	 * When a map is present it renders as JSON; otherwise the default Object text is used.
	 */
	@Override
	public String toString() {
		if (para != null){
			return SerializationUtils.toJsonString(para);
		}
		return super.toString();
	}

}
