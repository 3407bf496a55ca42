/*
 * Tests ForumService through request doubles from TestRequest, which carry the session account and
 * user id plus paired parameters, zhang/u1 by default. setUp makes one category with topics A and
 * B and two replies to A, then overwrites each publish_time so that order and last-reply time are
 * fixed values. cid, topicA and topicB are shared by every test. Tests that add categories or
 * posts use new names or another category, so the seeded counts hold in any test order.
 */
package com.lf.lfbase.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lf.lfbase.TestDb;
import com.lf.lfbase.TestRequest;
import com.lf.lfbase.db.DbExecutor;
import com.lf.lfbase.db.DbQuery;
import com.lf.util.ObjPageBean;

import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class ForumServiceTest {

    private static String cid, topicA, topicB;

    private static HttpServletRequest request(String... params) {
        return as("zhang", "u1", params);
    }

    /** 请求替身 (TestRequest): 会话账号与用户编号, 参数成对给出 */
    private static HttpServletRequest as(String zhanghao, String userId, String... params) {
        HashMap<String, String> s = new HashMap<String, String>();
        s.put("zhanghao", zhanghao);
        s.put("userId", userId);
        return TestRequest.of(s, params);
    }

    private static String addPaste(String title, String father, String time) {
        // A new topic gets content title + "!" and an extra c1 parameter, both visible in
        // getPasteDetail; a reply only adds father set to the topic id.
        ForumService.addPaste(father == null ? request("cid", cid, "title", title, "content", title + "!", "c1", "x")
                : request("cid", cid, "title", title, "content", "re", "father", father));
        // The id is looked up by title, so each title passed here must be unique in
        // oa_forum_paste.
        String id = DbQuery.query("select id from oa_forum_paste where title=?", title)[0];
        DbExecutor.execute("update oa_forum_paste set publish_time=? where id=?", time, id);
        return id;
    }

    /** 分类 "讨论区": 主题 A (两条回复), 较新的主题 B (无回复) */
    @BeforeClass
    public static void setUp() {
        TestDb.open("ForumServiceTest");
        ForumService.addCategory(request("name", "讨论区", "admin", "boss"));
        cid = DbQuery.query("select cid from oa_forum_category where name='讨论区'")[0];
        topicA = addPaste("A", null, "2024-01-01 09:00:00");
        topicB = addPaste("B", null, "2024-01-02 09:00:00");
        addPaste("A-1", topicA, "2024-01-03 09:00:00");
        addPaste("A-2", topicA, "2024-01-04 09:00:00");
    }

    @Test
    public void categoryAddedRenamedDeletedInTreeScript() {
        ForumService.addCategory(request("name", "公告", "father", cid, "admin", "boss"));
        String id = DbQuery.query("select cid from oa_forum_category where name='公告'")[0];
        // Each category becomes one tree.add(id, parentId, name, link) call; the web variant's
        // link carries the forum index path instead of a bare query.
        assertTrue(ForumService.getTreeViewScript().contains("tree.add('" + id + "','" + cid + "','公告','?cid=" + id + "');"));
        assertTrue(ForumService.getTreeViewScriptForWeb(request()).contains("'/forum/index.jsp?cid=" + id + "'"));

        ForumService.updateCategory(request("cid", id, "name", "新公告", "admin", "boss", "admin1", "zhang"));
        // getCategoryNode returns id, name, parent id, admin and admin1 in that order, and an
        // empty array for an unknown cid.
        assertArrayEquals(new String[] { id, "新公告", cid, "boss", "zhang" }, ForumService.getCategoryNode(request("cid", id)));
        assertTrue(ForumService.getTreeViewScript().contains("'新公告'"));

        ForumService.deleteCategory(request("cid", id));
        // Deleting the child removes its node but keeps the parent 讨论区.
        assertFalse(ForumService.getTreeViewScript().contains(id));
        assertTrue(ForumService.getTreeViewScript().contains("'讨论区'"));
        assertEquals(0, ForumService.getCategoryNode(request("cid", id)).length);
    }

    @Test
    public void topicsComeNewestFirstWithReplyCounts() {
        // sum_count counts topics only (2), not replies. B comes first as the newer topic, A shows
        // two replies with A-2's time as its last reply, and the content length is 2 for both "B!"
        // and "A!".
        ObjPageBean bd = ForumService.getPasteTitleList(request("cid", cid), "10");
        assertEquals(2, bd.sum_count);
        // 行号, id, title, author, publish_time, clicked, 回复数, 最后回复时间, 内容长度, publish_ip
        assertArrayEquals(new String[] { "1", topicB, "B", "zhang", "2024-01-02 09:00:00", "0", "0", "", "2", "10.0.0.9",
                "2", topicA, "A", "zhang", "2024-01-01 09:00:00", "0", "2", "2024-01-04 09:00:00", "2", "10.0.0.9" }, bd.r);
    }

    @Test
    public void pasteListPagesTheTopicsPosts() {
        // Topic A and its two replies make 3 posts of 10 fields each. A page size of 2 gives 20
        // entries on page one and 10 on page two, r[12] is the second post's title, and page two's
        // row number continues at 3.
        ObjPageBean page1 = ForumService.getPasteList(request("id", topicA), "2");
        ObjPageBean page2 = ForumService.getPasteList(request("id", topicA, "start_page", "2"), "2");
        assertEquals(3, page1.sum_count);
        assertEquals(20, page1.r.length);
        assertEquals("1", page1.r[0]);
        assertEquals("A", page1.r[2]);
        assertEquals("A-1", page1.r[12]);
        assertEquals(10, page2.r.length);
        assertEquals("3", page2.r[0]);
        assertEquals("A-2", page2.r[2]);
    }

    @Test
    public void pasteDetailReadsOnePost() {
        // The fourteenth field, "x", is the c1 parameter sent with topic A.
        assertArrayEquals(new String[] { topicA, cid, "A", "A!", "zhang", "0", "u1", "2024-01-01 09:00:00", "10.0.0.9", "0",
                "", "", "", "x", "", "", "", "" }, ForumService.getPasteDetail(request("id", topicA)));
    }

    /** 分类 "杂谈" (管理员 boss) 中 zhang 的帖子 X, Y: 作者和分类管理员可改可删, 他人改删无效 */
    @Test
    public void updateAndDeleteAllowedToCategoryAdminsAndAuthor() {
        ForumService.addCategory(request("name", "杂谈", "admin", "boss"));
        String other = DbQuery.query("select cid from oa_forum_category where name='杂谈'")[0];
        ForumService.addPaste(request("cid", other, "title", "X", "content", "x"));
        ForumService.addPaste(request("cid", other, "title", "Y", "content", "y"));
        String x = DbQuery.query("select id from oa_forum_paste where title='X'")[0];
        String y = DbQuery.query("select id from oa_forum_paste where title='Y'")[0];
        String posts = "select title,content from oa_forum_paste where cid=? order by title";

        // li (u2) is neither author nor category admin, so both calls leave X and Y as they were,
        // and no error reaches the test.
        ForumService.updatePaste(as("li", "u2", "id", x, "title", "T", "content", "C"));
        ForumService.deletePaste(y, as("li", "u2"));
        assertArrayEquals(new String[] { "X", "x", "Y", "y" }, DbQuery.query(posts, other));

        ForumService.updatePaste(as("zhang", "u1", "id", x, "title", "T", "content", "C"));
        // boss edits Y under a different user id (u9); being named as the category's admin is
        // enough.
        ForumService.updatePaste(as("boss", "u9", "id", y, "title", "Z", "content", "z"));
        assertArrayEquals(new String[] { "T", "C", "Z", "z" }, DbQuery.query(posts, other));

        ForumService.deletePaste(x, as("zhang", "u1"));
        ForumService.deletePaste(y, as("boss", "u9"));
        assertEquals(0, DbQuery.query(posts, other).length);
    }
}
