/*
 * Serves a mobile client over POST. The "option" request parameter, compared case-insensitively,
 * selects a MobileController handler that reads the request and writes the response itself. The
 * static helpers at the end pass through the download links, the login address and the user count
 * from MobileController for other pages.
 */
package com.lf.lfbase.service;

import com.lf.lfbase.common.MobileController;
import com.lf.lfbase.messaging.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mobile service servlet for handling mobile app requests.
 * Routes various mobile operations through option parameters.
 */
public class MServe extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) {

	}

	/**
	 * Declares IOException because getWriter in the catch block can throw it outside the try.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String option = request.getParameter("option");
		// The wildcard CORS header is set before dispatch so it is on every reply, including the
		// error text written below.
		response.setHeader("Access-Control-Allow-Origin", "*");
		try {
			// These are separate if statements rather than an else chain, but the option names all
			// differ, so at most one handler runs; a null, empty or unknown option runs none and
			// leaves the response body empty.
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("login")) {
				MobileController.login(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("getMenu")) {
				MobileController.renderMenu(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("getList")) {
				MobileController.renderList(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("getDetail")) {
				MobileController.renderDetail(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("getSubDetail")) {
				MobileController.renderRecordView(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("getAdd")) {
				MobileController.renderAddForm(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("subForm")) {
				MobileController.insertRecord(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("delData")) {
				MobileController.deleteRecord(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("shenheData")) {
				MobileController.approveRecord(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("qxshenheData")) {
				MobileController.cancelApproval(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("getEdit")) {
				MobileController.renderEditForm(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("editForm")) {
				MobileController.updateRecord(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("setPwd")) {
				MobileController.changePassword(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("loginOut")) {
				MobileController.logout(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("getPopup")) {
				MobileController.renderPopup(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("queryCN")) {
				MobileController.queryEnetCompany(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("registerCN")) {
				MobileController.registerEnetAccount(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("loadLuyouMessage")) {
				MobileController.getNetworkGuide(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("connect_server")) {
				MobileController.checkNetAccess(request, response);
			}
			if (!StringUtil.isEmpty(option) && option.equalsIgnoreCase("send_error")) {
				MobileController.reportProblem(request, response);
			}
		} catch (Exception e) {
			// An exception from any handler is returned to the client as plain text: a fixed
			// prefix followed by the exception message, after which the writer is closed.
			PrintWriter out = response.getWriter();
			out.print("温馨提示:" + e.getMessage());
			out.close();
			// The stack trace goes to standard error only after the reply has been closed.
			e.printStackTrace();
		}
	}

	/** Returns the mobile login QR code. */
	public static String getMobileLoginEwm() {
		// This getter and the two below take no request and forward straight to MobileController.
		return MobileController.getMobileLoginUrl();
	}

	/** Returns the mobile download information. */
	public static String getMobileDownLoad() {
		return MobileController.getDownloadUrl();
	}

	/** Returns the Apple download information. */
	public static String getMobileDownLoadForApple() {
		return MobileController.getAppleDownloadUrl();
	}

	/** Returns the mobile user count. */
	public static String getMobileUserNum(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The request is not used; only the response is passed to MobileController.
		return MobileController.getUserCount(response);
	}

}
