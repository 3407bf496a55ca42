/*
 * Builds an editable HTML print layout for one bill template from rows in xt_bills_template and
 * xt_bills_template_item. buildPrintHtml is the entry point: it loads the template with loadById
 * and each area's items with loadItems. It then emits, in order, a title div, a header table, a
 * body grid from buildBodyRows, a sub-area placeholder and a footer table. The body grid also
 * calls isTotalLineColumn against xt_tables_define and loadItemStyles for each item. Every query
 * is built by string concatenation with values passed through quoteLiteral, and DbQuery.query
 * results are read as flat arrays of column values, one row after another.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.db.DbQuery;
import com.lf.lfbase.messaging.StringUtil;
import java.util.ArrayList;

/**
 * Holds one template's settings; instances are created only by loadById, and every other member is
 * static.
 */
public final class BillTemplate
{
	/**
	 * Raw column values from one xt_bills_template row: width is used verbatim as a CSS width,
	 * mainCol is parsed to an int for the body grid, and printType is appended to CSS class names.
	 */
	public String id;
	public String template;
	public String title;
	public String width;
	public String printType;
	public String mainCol;
	public String printLines;
	
	
	/**
	 * Read only when buildPrintHtml passes them to buildLogoHtml for the title span.
	 */
	public String logo;
	public String logoWidth;
	public String logoHeight;

	
	/**
	 * 按id加载记录
	 * 
	 * @param id
	 * @return
	 */
	public static BillTemplate loadById(String id)
	{
		BillTemplate ret = null;

		// quoteLiteral doubles single quotes so a quote in the id stays inside the literal.
		String sSql = " select id,bill_id,template,template_order,template_title,width,print_type,maincol,print_lines,logo,logo_width,logo_height from xt_bills_template where id='" + quoteLiteral(id) + "'";
		String[] sRow = DbQuery.query(sSql);
		// A null result and an empty result both give null, which buildPrintHtml turns into count
		// 0 and empty HTML.
		if (sRow == null)
		{
			return ret;
		}
		if (sRow.length == 0)
		{
			return ret;
		}

		ret = new BillTemplate();
		// Indices follow the select list; bill_id (1) and template_order (3) are not kept, and if
		// several rows matched, only the first twelve values are read.
		ret.id = sRow[0];
		ret.template = sRow[2];
		ret.title = sRow[4];
		ret.width = sRow[5];
		ret.printType = sRow[6];
		ret.mainCol = sRow[7];
		ret.printLines = sRow[8];
		ret.logo = sRow[9];
		ret.logoWidth = sRow[10];
		ret.logoHeight = sRow[11];
		
		return ret;
	}
	
	/**
	 * 获得单据模板中指定区域的内容
	 * 
	 * @param templateId
	 * @param area	单据区域（title、head、main、sub、foot）
	 * @return
	 */
	private static ArrayList loadItems(String templateId, String area)
	{
		// The query keeps only rows whose type is not '1' and whose is_print is '1', in
		// item_order, so an area with no such rows gives an empty list.
		ArrayList ret = new ArrayList();
		BillTemplateItem btItem = null;
		
		//获取X自定义文本项显示
		String sGetSql	= " select id,template_id,item_name,item_title,item_order,area,font_family,font_size,font_weight,"
						+ "letter_spacing,padding_left,script,padding_right,line_height,color,width,white_space,is_print"
						+" From xt_bills_template_item" 
						+" where template_id='"+quoteLiteral(templateId)+"' and area='"+quoteLiteral(area)+"'"
						+" and type<>'1' and is_print='1' order by item_order asc";
		String[] result	= DbQuery.query(sGetSql);
		// Each row spans 18 values, so row k starts at k*18; id (offset 0) and script (offset 11)
		// are skipped. result must be non-null, because its length is read without a check.
		for (int i=0; i<result.length; i+=18)
		{
			btItem = new BillTemplateItem();
			btItem.templateId = result[i+1];
			btItem.itemName = result[i+2];
			btItem.itemTitle = result[i+3];
			btItem.itemOrder = result[i+4];
			btItem.area = result[i+5];
			btItem.fontFamily = result[i+6];
			btItem.fontSize = result[i+7];
			btItem.fontWeight = result[i+8];
			btItem.letterSpacing = result[i+9];
			btItem.paddingLeft = result[i+10];
			btItem.paddingRight = result[i+12];
			btItem.lineHeight = result[i+13];
			btItem.color = result[i+14];
			btItem.width = result[i+15];
			btItem.whiteSpace = result[i+16];
			btItem.isPrint = result[i+17];
			
			ret.add(btItem);
		}
		
		return ret;
	}
	
	/**
	 * 获得单据模板中指定区域的指定项
	 * 
	 * @param templateId
	 * @param area	单据区域（title、head、main、sub、foot）
	 * @param itemName
	 * @return
	 */
	public static BillTemplateItem loadItem(String templateId, String area, String itemName)
	{
		BillTemplateItem btItem = null;
		
		//获取X自定义文本项显示
		String sGetSql	= " select id,template_id,item_name,item_title,item_order,area,font_family,font_size,font_weight,"
						+ "letter_spacing,padding_left,script,padding_right,line_height,color,width,white_space,is_print"
						+" From xt_bills_template_item" 
						+" where template_id='"+quoteLiteral(templateId)+"' and area='"+quoteLiteral(area)+"'"
						+" and type<>'1' and item_name='"+quoteLiteral(itemName)+"' and is_print='1' order by item_order asc";
		String[] result	= DbQuery.query(sGetSql);
		// Each matching row replaces btItem, so the last row in item_order wins; with no rows the
		// method returns null.
		for (int i=0; i<result.length; i+=18)
		{
			btItem = new BillTemplateItem();
			btItem.templateId = result[i+1];
			btItem.itemName = result[i+2];
			btItem.itemTitle = result[i+3];
			btItem.itemOrder = result[i+4];
			btItem.area = result[i+5];
			btItem.fontFamily = result[i+6];
			btItem.fontSize = result[i+7];
			btItem.fontWeight = result[i+8];
			btItem.letterSpacing = result[i+9];
			btItem.paddingLeft = result[i+10];
			btItem.paddingRight = result[i+12];
			btItem.lineHeight = result[i+13];
			btItem.color = result[i+14];
			btItem.width = result[i+15];
			btItem.whiteSpace = result[i+16];
			btItem.isPrint = result[i+17];
		}
		
		return btItem;
	}
	
	/**
	 * 生成打印页面的html
	 * 
	 * @param templateId
	 * @param tableName
	 * 
	 * @return ret[0]：表头、表尾区域数量
	 * 		   ret[1]：打印页面html
	 */
	public static String[] buildPrintHtml(String templateId, String tableName)
	{
		String seperator = "\r\n";
		
		String[] ret = new String[2];
		String sHtml = "";
		
		// Used when the template's width is empty; a stored width is used as-is, so it must carry
		// its own unit.
		String width = "680px";
		
		BillTemplate billTemplate = loadById(templateId);
		if (billTemplate == null)
		{
			// A missing template yields count 0 and empty HTML rather than null.
			ret[0] = "0";
			ret[1] = "";
			return ret;
		}
		if (!StringUtil.isEmpty(billTemplate.width))
		{
			width = billTemplate.width;
		}
		
		//========================读取title
		ArrayList ar_title = BillTemplate.loadItems(templateId, "title");
		sHtml += "<div id=\"div_title\" style=\"width: "+width+"; ";
		// The title is left unaligned only when a logo is set and at least one title item exists;
		// with no logo, or with a logo but no title items, it is centered.
		if (StringUtil.isEmpty(billTemplate.logo) || (!StringUtil.isEmpty(billTemplate.logo) && ar_title.size()==0))
		{
			sHtml += "text-align: center;";
		}
		sHtml += "z-index:1\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">";
		sHtml += "<span style=\"";
		// Only the first title item supplies both the style and the text; any further title items
		// are ignored.
		if ((ar_title != null) && (ar_title.size() != 0))
		{
			sHtml += "font-family:'" + ((BillTemplateItem) ar_title.get(0)).fontFamily +"';";
			sHtml += "font-size: " + ((BillTemplateItem) ar_title.get(0)).fontSize +";";
			sHtml += "font-weight:" + ((BillTemplateItem) ar_title.get(0)).fontWeight +";";
			sHtml += "letter-spacing:" + ((BillTemplateItem) ar_title.get(0)).letterSpacing +";";
			sHtml += "padding-left:" + ((BillTemplateItem) ar_title.get(0)).paddingLeft +";";
			sHtml += "padding-right:" + ((BillTemplateItem) ar_title.get(0)).paddingRight +";";
			sHtml += "line-height:" + ((BillTemplateItem) ar_title.get(0)).lineHeight +";";
			sHtml += "color:" + ((BillTemplateItem) ar_title.get(0)).color +"; ";
		}
		sHtml += "\">";
		
		if ((ar_title != null) && (ar_title.size() != 0))
		{
			// The logo markup comes first, then the title text; with no title item, a non-breaking
			// space keeps the span non-empty.
			sHtml += buildLogoHtml(billTemplate.logo, billTemplate.logoWidth, billTemplate.logoHeight) + ((BillTemplateItem) ar_title.get(0)).itemTitle;
		}
		else
		{
			sHtml += buildLogoHtml(billTemplate.logo, billTemplate.logoWidth, billTemplate.logoHeight) + "&nbsp;";
		}
		sHtml += "</span>";
		sHtml += "</div>"+seperator;
		
		int iSubgridCount = 0;
		
		//========================读取表头
		//获取X自定义文本项显示(table)
		ArrayList ar_header = BillTemplate.loadItems(templateId, "head");
		//获取主体内容
		ArrayList ar_body_main = BillTemplate.loadItems(templateId, "main");
		//获取从表内容
		BillTemplate.loadItems(templateId, "sub");
		//获取表尾内容
		ArrayList ar_footer = BillTemplate.loadItems(templateId, "foot");
		
		//---表头
		if (ar_header.size() > 0)
		{
			sHtml += "<div id=\"div_head\" style=\"width: "+width+"; font-size: 18px; text-align: center;z-index:2\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">"+seperator;
			sHtml += "<table class=\"x_bill_print_header_table\" cellspacing=\"0\"><tr>"+seperator;
			for (int i = 0; i < ar_header.size(); i++)
			{
				String style = buildItemStyle((BillTemplateItem)ar_header.get(i));
				// Cells are aligned by position: first left, last right, the rest centered. A
				// single item takes the left branch because i==0 is tested first. Each input is
				// named control_id_ plus itemName and is prefilled with itemTitle.
				if (i==0)
				{
					sHtml += "<td class=\"x_bill_print_header_td\" align=\"left\" style=\""+style+"\">"+((BillTemplateItem) ar_header.get(i)).itemTitle +": <input type=\"text\" name=\"control_id_"+((BillTemplateItem) ar_header.get(i)).itemName +"\"  value=\""+((BillTemplateItem) ar_header.get(i)).itemTitle +"\"></td>"+seperator;
				}
				else if (i == ar_header.size()-1)
				{
					sHtml += "<td class=\"x_bill_print_header_td\"  align=\"right\" style=\""+style+"\">"+((BillTemplateItem) ar_header.get(i)).itemTitle +": <input type=\"text\" name=\"control_id_"+((BillTemplateItem) ar_header.get(i)).itemName +"\"  value=\""+((BillTemplateItem) ar_header.get(i)).itemTitle +"\"></td>"+seperator;
				}
				else
				{
					sHtml += "<td class=\"x_bill_print_header_td\"  align=\"center\" style=\""+style+"\">"+((BillTemplateItem) ar_header.get(i)).itemTitle +": <input type=\"text\" name=\"control_id_"+((BillTemplateItem) ar_header.get(i)).itemName +"\"  value=\""+((BillTemplateItem) ar_header.get(i)).itemTitle +"\"></td>"+seperator;
				}
			}
			sHtml += "</tr></table></div>"+seperator;
			
			// Only the head and foot areas add to this count, so ret[0] is 0, 1 or 2.
			iSubgridCount++;
		}
		
		//---主体
		String sBodyTable = buildBodyRows(tableName, ar_body_main, StringUtil.toInt(billTemplate.mainCol), billTemplate.printType);
		if (sBodyTable.length() > 0)
		{
			sHtml += "<div id=\"div_main\" style=\"width: "+width+"; font-size: 18px; text-align: center;z-index:2\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">"+seperator;
			// printType is appended to this class name with no separator, while buildBodyRows
			// appends it to the cell classes after an underscore.
			sHtml += "<table class=\"x_bill_print_body_table"+billTemplate.printType+"\" cellspacing=\"0\">"+sBodyTable+"</table></div>"+seperator;
		}
		
		//---从表
		sHtml += "<div id=\"div_sub\" style=\"width: "+width+"; font-size: 18px; text-align: center;z-index:2\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">"+seperator;
		// The sub div is emitted even when empty and holds only this marker comment, whereas head
		// and foot are skipped when they have no items.
		sHtml += "<!-- sub_area -->"+seperator;
		sHtml += "</div>"+seperator;
		
		//---表尾
		if (ar_footer.size() > 0)
		{
			sHtml += "<div id=\"div_foot\" style=\"width: "+width+"; font-size: 18px; text-align: center;z-index:4\"onmouseover=\"this.style.backgroundColor='yellow'\" onmouseout=\"this.style.backgroundColor='#FFFFFF'\">"+seperator;
			// The footer mirrors the header's alignment rules but joins its cells without line
			// separators.
			sHtml += "<table class=\"x_bill_print_footer_table\" cellspacing=\"0\"><tr>";
			for (int i = 0; i < ar_footer.size(); i++)
			{
				String style = buildItemStyle((BillTemplateItem)ar_footer.get(i));
				if (i==0)
				{
					sHtml += "<td class=\"x_bill_print_footer_td\" align=\"left\" style=\""+style+"\">"+((BillTemplateItem) ar_footer.get(i)).itemTitle +": <input type=\"text\" name=\"control_id_"+((BillTemplateItem) ar_footer.get(i)).itemName +"\"  value=\""+((BillTemplateItem) ar_footer.get(i)).itemTitle +"\"></td>";
				}
				else if (i == ar_footer.size()-1)
				{
					sHtml += "<td class=\"x_bill_print_footer_td\" align=\"right\" style=\""+style+"\">"+((BillTemplateItem) ar_footer.get(i)).itemTitle +": <input type=\"text\" name=\"control_id_"+((BillTemplateItem) ar_footer.get(i)).itemName +"\"  value=\""+((BillTemplateItem) ar_footer.get(i)).itemTitle +"\"></td>";
				}
				else
				{
					sHtml += "<td class=\"x_bill_print_footer_td\" align=\"center\" style=\""+style+"\">"+((BillTemplateItem) ar_footer.get(i)).itemTitle +": <input type=\"text\" name=\"control_id_"+((BillTemplateItem) ar_footer.get(i)).itemName +"\"  value=\""+((BillTemplateItem) ar_footer.get(i)).itemTitle +"\"></td>";
				}
			}
			sHtml += "</tr></table></div>";
			
			iSubgridCount++;
		}
		
		// Reports how many of the head and foot sections were actually written.
		ret[0] = String.valueOf(iSubgridCount);
		ret[1] = sHtml;
		
		return ret;
	}
	
	/**
	 * 判断指定表中的指定字段是否为合计项
	 * 
	 * @param table
	 * @param column
	 * 
	 * @return true：是；false：否
	 */
	private static boolean isTotalLineColumn(String table, String column)
	{
		// Only the first row's three values are read; a column with no entry in xt_tables_define
		// counts as not a total line.
		String[] sRet = DbQuery.query("select is_total_line,colume_type,bdxmlx from xt_tables_define where table_name='"+quoteLiteral(table)+"' and colume_name='"+quoteLiteral(column)+"'");
		if (sRet.length == 0)
		{
			return false;
		}
		// By De Morgan, this returns true when any one of is_total_line = 1, colume_type = 4 or
		// bdxmlx = 140 holds, compared ignoring case.
		if (!sRet[0].equalsIgnoreCase("1") && !sRet[1].equalsIgnoreCase("4") && !sRet[2].equalsIgnoreCase("140"))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * 根据区域对象创建区域样式字符串
	 * 
	 * @param item
	 * @return
	 */
	private static String buildItemStyle(BillTemplateItem item)
	{
		// Unlike the title span, font-family is not quoted here; width is added only when
		// non-empty, while white-space is always written.
		String style = "";
		style += "font-family:" + item.fontFamily +";";
		style += "font-size:" + item.fontSize +";";
		style += "font-weight:" + item.fontWeight +";";
		style += "letter-spacing:" + item.letterSpacing +";";
		style += "padding-left:" + item.paddingLeft +";";
		style += "padding-right:" + item.paddingRight +";";
		style += "line-height:" + item.lineHeight +";";
		style += "color:" + item.color +";";
		if (!StringUtil.isEmpty(item.width))
		{
			style += "width:" + item.width +";";
		}
		style += "white-space:" + item.whiteSpace +";";
		return style;
	}
	
	/**
	 * 根据区域项获取样式
	 * 
	 * @param item
	 * @return	数组：ret[0]：标题字样式；	ret[1]：值样式
	 */
	public static String[] loadItemStyles(BillTemplateItem item)
	{
		String[] ret = new String[2];
		
		if (item == null)
		{
			return null;
		}
		
		//获取X自定义文本项显示
		String sGetSql	= " select font_family,font_size,font_weight,letter_spacing,padding_left,padding_right,"
						+ "line_height,color,width,white_space From xt_bills_template_item" 
						+" where template_id='"+quoteLiteral(item.templateId)+"' and area='"+quoteLiteral(item.area)+"'"
						+" and item_name='"+quoteLiteral(item.itemName)+"' order by type asc";
		// This query has no type or is_print filter, so every row for the template, area and item
		// name is read, ordered by type, ten values per row.
		String[] sRow	= DbQuery.query(sGetSql);
		
		int i = 0;
		int iStep = 10;
		// Row k fills ret[k], so the lowest type gives the title style and the next gives the
		// value style. With a single row, ret[1] stays null; with none, both stay null.
		for (int j = 0; j < sRow.length; j+=iStep)
		{
			ret[i] = "font-family:" + sRow[j] +";";
			ret[i] += "font-size:" + sRow[j+1] +";";
			ret[i] += "font-weight:" + sRow[j+2] +";";
			ret[i] += "letter-spacing:" + sRow[j+3] +";";
			ret[i] += "padding-left:" + sRow[j+4] +";";
			ret[i] += "padding-right:" + sRow[j+5] +";";
			ret[i] += "line-height:" + sRow[j+6] +";";
			ret[i] += "color:" + sRow[j+7] +";";
			if (!StringUtil.isEmpty(sRow[j+8]))
			{
				ret[i] += "width:" + sRow[j+8] +";";
			}
			ret[i] += "white-space:" + sRow[j+9] +";";
			
			i++;
		}
		
		return ret;
	}
	
	/**
	 * 生成Body主体部分html
	 * 
	 * @param tableName
	 * @param arBodyMain
	 * @param iTd
	 * @param sPrintType
	 * @return
	 */
	private static String buildBodyRows(String tableName, ArrayList arBodyMain, int iTd, String sPrintType)
	{
		String seperator = "\r\n";
		
		String sHtml = "";
		
		// iTdCount is a running cell count over the whole grid, with a full row being iTd*2 cells.
		// Each closed row adds a multiple of iTd*2, so iTdCount % (iTd*2) is how full the open row
		// is.
		int iTdCount = 0;
		for (int i = 0; i < arBodyMain.size(); i++)
		{
			String tdTitleClass = "x_bill_print_body_title_td_"+sPrintType;
			String tdValueClass = "x_bill_print_body_value_td_"+sPrintType;
			
			// Each item costs a style query plus one or two isTotalLineColumn queries, because the
			// previous item also looks ahead at this one.
			String[] style = BillTemplate.loadItemStyles((BillTemplateItem)arBodyMain.get(i));
			//---列表字段（占1行，即整行colspan=iTd*2-1）
			if (BillTemplate.isTotalLineColumn(tableName, ((BillTemplateItem)arBodyMain.get(i)).itemName))
			{
				//<tr>
				sHtml += "<tr>"+seperator;
				sHtml += "\t<td class=\""+tdTitleClass+"\" style=\""+style[0]+"\">" + ((BillTemplateItem)arBodyMain.get(i)).itemTitle + ":</td>"+seperator;
				// A total-line item fills a whole row: a title cell plus a value cell spanning
				// iTd*2-1 columns. It always starts a fresh row, because a non-total item before
				// it pads and closes its row.
				sHtml += "\t<td class=\""+tdValueClass+"\" colspan=\""+(iTd*2-1)+"\" style=\""+style[1]+"\"><input type=\"text\" name=\"control_id_"+((BillTemplateItem)arBodyMain.get(i)).itemName+"\"  value=\""+((BillTemplateItem)arBodyMain.get(i)).itemTitle+"\"></td>"+seperator;
				sHtml += "</tr>"+seperator;
				iTdCount += iTd*2;
			}
			//---非列表字段
			else
			{
				// A row opens on the first item or right after a closed row; otherwise the pair
				// joins the row that is still open.
				if (sHtml.endsWith("</tr>"+seperator) || i==0)
				{
					//<tr>
					sHtml += "<tr>"+seperator;
				}
				//判断下一列是否为列表字段
				if (i+1<arBodyMain.size() && BillTemplate.isTotalLineColumn(tableName, ((BillTemplateItem)arBodyMain.get(i+1)).itemName))
				{
					sHtml += "\t<td class=\""+tdTitleClass+"\" style=\""+style[0]+"\">" + ((BillTemplateItem)arBodyMain.get(i)).itemTitle + ":</td>"+seperator;
					sHtml += "\t<td class=\""+tdValueClass+"\" style=\""+style[1]+"\"><input type=\"text\" name=\"control_id_"+((BillTemplateItem)arBodyMain.get(i)).itemName+"\"  value=\""+((BillTemplateItem)arBodyMain.get(i)).itemTitle+"\"></td>"+seperator;
					
					iTdCount += 2;
					
					if (iTdCount % (iTd*2) != 0)
					{
						// Empty title/value pairs fill the rest of the row. With iTd=3 and
						// iTdCount=4, (6-4)/2 = 1 pair is added and the count moves to 6.
						for (int j=0; j<(iTd*2-iTdCount%(iTd*2))/2; j++)
						{
							sHtml += "\t<td class=\""+tdTitleClass+"\" >&nbsp;</td>"+seperator;
							sHtml += "\t<td class=\""+tdValueClass+"\" >&nbsp;</td>"+seperator;
						}
						iTdCount += iTd*2-iTdCount%(iTd*2);
					}
					// After padding, the count is a multiple of iTd*2, so this test always closes
					// the row.
					if (iTdCount % (iTd*2) == 0)
					{
						//</tr>
						sHtml += "</tr>"+seperator;
					}
				}
				else
				{
					sHtml += "\t<td class=\""+tdTitleClass+"\" style=\""+style[0]+"\">" + ((BillTemplateItem)arBodyMain.get(i)).itemTitle + ":</td>"+seperator;
					sHtml += "\t<td class=\""+tdValueClass+"\" style=\""+style[1]+"\"><input type=\"text\" name=\"control_id_"+((BillTemplateItem)arBodyMain.get(i)).itemName+"\"  value=\""+((BillTemplateItem)arBodyMain.get(i)).itemTitle+"\"></td>"+seperator;
					
					iTdCount += 2;
					
					// The row stays open only when another non-total item follows and the row has
					// room. Example with iTd=2 and non-total items A, B, C: A reaches 2 and
					// continues; B reaches 4 and closes the row; C opens a new row, reaches 6,
					// pads one pair to 8 and closes.
					if (i+1<arBodyMain.size() && !BillTemplate.isTotalLineColumn(tableName, ((BillTemplateItem)arBodyMain.get(i+1)).itemName) && iTdCount % (iTd*2) != 0)
					{
						continue;
					}
					if (iTdCount % (iTd*2) != 0)
					{
						for (int j=0; j<(iTd*2-iTdCount%(iTd*2))/2; j++)
						{
							sHtml += "\t<td class=\""+tdTitleClass+"\" >&nbsp;</td>"+seperator;
							sHtml += "\t<td class=\""+tdValueClass+"\" >&nbsp;</td>"+seperator;
						}
						iTdCount += iTd*2-iTdCount%(iTd*2);
					}
					if (iTdCount % (iTd*2) == 0)
					{
						//</tr>
						sHtml += "</tr>"+seperator;
					}
				}
			}
		}
		
		return sHtml;
	}
	
	/**
	 * 转义SQL字符串常量中的单引号
	 * 
	 * @param value
	 * @return
	 */
	private static String quoteLiteral(String value)
	{
		// Doubling each single quote keeps the value inside a SQL single-quoted literal; null is
		// returned unchanged and appears as the text null when concatenated.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 创建Logo的html
	 * 
	 * @param logo
	 * @param logoWidth
	 * @param logoHeight
	 * @return
	 */
	private static String buildLogoHtml(String logo, String logoWidth, String logoHeight)
	{
		if (StringUtil.isEmpty(logo))
		{
			return "";
		}
		else
		{
			if (StringUtil.isEmpty(logoWidth))
			{
				// Missing sizes default to 35 by 20 pixels; the stored logo value is placed after
				// /upload/ in the image path as-is, followed by a non-breaking space.
				logoWidth = "35";
			}
			if (StringUtil.isEmpty(logoHeight))
			{
				logoHeight = "20";
			}
			return "<img src='/upload/" + logo + "' width='"+logoWidth+"px' height='"+logoHeight+"px'>&nbsp;";
		}
	}
}
