/*
 * Caches BillForm templates by trimmed template ID and hands out copies, so callers can change a
 * form without altering the cached one. getFormForUser also applies per-field access checks to its
 * copy, hiding fields with no access and locking read-only ones. The cache is reused only when
 * AppConfig.defaultFlag is '1'; otherwise each call reloads the template and overwrites the entry.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.messaging.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * FormCache用于保存由模板生成的BillForm对象，以节省反复生成对象的额外开销。
 * 为了支持分权管理，还要根据不同用户的不同权限，过虑得到相应的“有区别”的模板信息。
 *
 */
public final class FormCache {
	
	private static ObjectCache formCache = new ObjectCache();

	/**
	 * Holds the last AppConfig.accessMode seen by getFormForUser and stays '1' until that method
	 * first runs.
	 */
	private static String pageMode = "1";

	public FormCache() {
	}

	public static String getPageMode() {
		return pageMode;
	}

	/**
	 * get form for request user instance
	 * 
	 * @param templateID
	 *            String
	 * @param request
	 *            HttpServletRequest
	 * @return BillForm
	 */
	public static BillForm getFormForUser(String templateID,
			HttpServletRequest request) {
		pageMode = AppConfig.accessMode;

		BillForm bf = (BillForm) formCache.get(templateID.trim());

		// The template is reloaded on a cache miss as well, and the loaded form is cached even if
		// its billId is empty.
		if (bf == null || !AppConfig.defaultFlag.equalsIgnoreCase("1")) {
			bf = new BillForm();
			bf.loadTemplate(templateID);
			formCache.put(templateID.trim(), bf);
		}

		// A form with an empty billId is returned as null instead of as a copy.
		if ((bf == null) || StringUtil.isEmpty(bf.billId)) {
			bf = null;
		} else {
			bf = bf.copy();

			// 根据当前用户权限，逐个检查单据中的项目权限，并且“拷贝”模
			// 板后，把检查出没有权限的字段项置为"不可见"，把没有修改权限的项目置“不可编辑”。
			String tableName, fieldName, columnName;
			tableName = bf.mainArea.tableName;
			// In the main area, noaccess sets hidden and readonly sets readonly while clearing
			// editable. Any other result leaves the item as the template defined it.
			for (int i = 0; i < bf.mainArea.items.length; i++) {
				fieldName = bf.mainArea.items[i].fieldName;
				columnName = bf.mainArea.items[i].columnName;
				String result = AccessChecker.checkAccess(request, tableName,
						fieldName, columnName);
				if (result.equalsIgnoreCase("noaccess")) {
					bf.mainArea.items[i].hidden = "1";
				} else if (result.equalsIgnoreCase("readonly")) {
					bf.mainArea.items[i].readonly = "1";
					bf.mainArea.items[i].editable = "0";
				}
			}

			// Sub areas get the same rules, each checked against its own tableName.
			for (int i = 0; i < bf.subAreas.length; i++) {
				for (int j = 0; j < bf.subAreas[i].items.length; j++) {
					String result = AccessChecker.checkAccess(request,
							bf.subAreas[i].tableName,
							bf.subAreas[i].items[j].fieldName,
							bf.subAreas[i].items[j].columnName);
					if (result.equalsIgnoreCase("noaccess")) {
						bf.subAreas[i].items[j].hidden = "1";
					} else if (result.equalsIgnoreCase("readonly")) {

						bf.subAreas[i].items[j].editable = "0";
                        bf.subAreas[i].items[j].readonly = "1";
					}
				}
			}
		}
		return bf;
	}

	/**
	 * get form instance
	 * 
	 * @param templateID
	 *            String
	 * @return BillForm
	 */
	public static BillForm getForm(String templateID) {
		
		if("em".equals("kcs")){
			if(templateID.indexOf("cg_cgd_updateBill,xs_fhd_updateBill,kh_da_updateBill,cg_fkd_updateBill,xs_skd_updateBill")>=0)
				templateID = "kc_rkd_updateBill";
		}
		
		BillForm bf = (BillForm) formCache.get(templateID.trim());

		if (bf == null || !AppConfig.defaultFlag.equalsIgnoreCase("1")) {
			bf = new BillForm();
			bf.loadTemplate(templateID);
			formCache.put(templateID.trim(), bf);
		}

		// Unlike getFormForUser, there is no billId check here, so a copy is returned even for a
		// form whose billId is empty.
		bf = bf.copy();
		return bf;
	}

	/**
	 * reload formCache
	 */
	public static void clearForms() {
		// After clearing, the next request for each ID reloads its template.
		formCache.clear();
	}

}
