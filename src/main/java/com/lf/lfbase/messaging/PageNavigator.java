/*
 * Builds the HTML pager bar for a list page from the public fields: total records, page size times
 * scale, and the current page. Pages are grouped ten at a time, with first, previous-group,
 * next-group and last links, followed by a drop-down of page numbers. Every link and the drop-down
 * call the page script go_list_page with the record count and the target page.
 */
package com.lf.lfbase.messaging;

public final class PageNavigator {
	public int pageSize = 20;
	public int pageScale = 1;
	public int currentPage = 1;
	public int recordCount = 0;
	public Object[] extras = null;
	public int columnCount = 1; // extras 中每行的值个数 (含行首的行号)
	public String columnList = ""; // 每行带回的列, 逗号分隔
	public String url = "";

	// 建立分页的html代码
	// pageScale：数量的倍数，默认是1
	public final String buildPageNav() {

		int iNumberOfPages = 0;
		int i = 0;
		int groupIndex = 0;
		int groupEnd = 0;
		StringBuilder tString = new StringBuilder("");

		// For example 95 records at pageSize 20 and pageScale 1 give ceil(4.75) = 5 pages; with
		// one page or none the bar is empty.
		iNumberOfPages = (int) Math.ceil((double) recordCount / (double) (this.pageSize*this.pageScale));

		// 如果上面计算的总页数只有一页，则不需要建立分页条了。
		if (iNumberOfPages <= 1) {
			return "";
		}

		// 每十页为一组
		groupIndex = (this.currentPage - 1) / 10;
		groupEnd = 10 * groupIndex + 10;

		tString.append("<div class='x_page_nav_div'>   ");
		// 建立快速转到首页与转到前十页之功能
		if (currentPage <= 10) {
			tString.append("首页").append(" &lt;&lt; ");
		} else {
			tString.append("<a href='#' onclick=\"go_list_page('" + String.valueOf(recordCount) + "','1')\"  class='x_page_nav_link'>首页</a>").append(" ");
			tString.append(" <a href='#' onclick=\"go_list_page('" + String.valueOf(recordCount) + "','" + String.valueOf(groupIndex * 10) + "')\" class='x_page_nav_link'>&lt;&lt;</a>");
		}

		// 建立分页quick链接。
		for (i=groupIndex*10+1;i<=(groupIndex*10+10);i++) {
			if (i > iNumberOfPages) {
				break;
			}
			if (i == this.currentPage) {
				tString.append("&nbsp;&nbsp;<font class=\"x_page_nav_current\"><strong>" + String.valueOf(i) + "</strong></font> ");
			} else {
				tString.append("&nbsp;&nbsp;<a href='#' onclick=\"go_list_page('" + String.valueOf(recordCount) + "','" + String.valueOf(i) + "')\"  class='x_page_nav_link'>" + String.valueOf(i) + "</a> ");
			}
		}

		// 建立快速转到尾页与转到后十页之功能
		if (groupEnd >= iNumberOfPages) {
			tString.append("&gt;&gt;  尾页 ");
		} else {
			tString.append("<a href='#' onclick=\"go_list_page('" + String.valueOf(recordCount) + "','" + String.valueOf(groupEnd + 1) + "')\"  class='x_page_nav_link'>&gt;&gt;</a> <a href='#' onclick=\"go_list_page('" + String.valueOf(recordCount) + "','" + String.valueOf(iNumberOfPages) + "')\"  class='x_page_nav_link'>尾页</a>  ");
			
		}

		//建立下拉跳转页列表
		tString.append("<select name='listPage' onchange=\"go_list_page('" + String.valueOf(recordCount) + "',this.options[this.selectedIndex].value)\" >\r\n");
		// Beyond 50 pages the drop-down shows a window around the current page: pages 1 to
		// currentPage+24 near the start, otherwise currentPage-25 to currentPage+25, cut at the
		// last page. For example page 40 of 60 lists pages 15 to 60.
		if (iNumberOfPages <= 50) {
			for (i = 1; i <= iNumberOfPages; i++) {
				tString.append("<option value='" + String.valueOf(i) + "' " + (i==currentPage?"selected":"") + ">第 " + String.valueOf(i) + " 页</option>");
			}
		} else {
			if (currentPage <= 25) {
				for(i=1;i<=(currentPage+24);i++) {
					tString.append("<option value='" + String.valueOf(i) + "' " + (i==currentPage?"selected":"") + ">第 " + String.valueOf(i) + " 页</option>");
				}
			} else {
				if (currentPage + 25 <= iNumberOfPages) {
					for (i = currentPage - 25; i <= (currentPage + 25); i++) {
						tString.append("<option value='" + String.valueOf(i) + "' " + (i==currentPage?"selected":"") + ">第 " + String.valueOf(i) + " 页</option>");
					}
				} else {
					for(i=(currentPage-25);i<=(iNumberOfPages);i++) {
						tString.append("<option value='" + String.valueOf(i) + "' " + (i==currentPage?"selected":"") + ">第 " + String.valueOf(i) + " 页</option>");
					}
				}
			}
		}
		tString.append("</select>\r\n");
		tString.append("&nbsp;&nbsp;&nbsp;&nbsp;第 " + String.valueOf(this.currentPage) + " 页/共 " + String.valueOf(iNumberOfPages) + " 页");
		tString.append("</div>");
		return tString.toString();
	}

	
}
