package com.evralix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evralix.config.GduConfig;
import com.evralix.gdusocketmodel.ConnType;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.multimedia.MultiMediaItemBean;
import com.evralix.multimedia.MultimediaType;
import com.evralix.standin.MediaServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Media listing and deleting against the media-server stand-in. Over Wi-Fi the SDK puts
 * GduConfig.DRONE_WIFI_IP into its URLs as is, so these tests set it to 127.0.0.1:port.
 */
@RunWith(RobolectricTestRunner.class)
public class GduMultimediaManagerTest {
    /**
     * The digit groups after the prefix give the expected time down to milliseconds, as the
     * matching time() calls below show.
     */
    private static final String PIC_1 = "EVX_20240501_123045123.jpg";
    private static final String PIC_2 = "EVX_20240501_123046000.jpg";
    private static final String PIC_3 = "EVX_20240502_080000500.jpg";
    private static final String VIDEO_1 = "EVX_20240503_235959999.mp4";

    private final GduMultimediaManager manager = new GduMultimediaManager();
    private MediaServerStandIn media;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; with 2 as the second argument the assertions
        // expect pages of two, so three pictures come back as pages of 2 and 1.
        media = new MediaServerStandIn(0, 2);
        GduConfig.DRONE_WIFI_IP = "127.0.0.1:" + media.getPort();
    }

    @After
    public void tearDown() {
        media.close();
        // GduConfig and GlobalVariable fields are static and outlive this test, so they are reset
        // for later tests in the same JVM.
        GduConfig.DRONE_WIFI_IP = "192.168.1.1";
        GlobalVariable.connType = ConnType.MGP03_NONE;
    }

    @Test
    public void queryListsPicturesAndVideosByPageWithTimesFromTitles() throws Exception {
        media.addFile("pic", PIC_1, 1000);
        media.addFile("pic", PIC_2, 2000);
        media.addFile("pic", PIC_3, 3000);
        media.addFile("video", VIDEO_1, 9000);

        // Pages are numbered from 1, and pageId echoes the page that was asked for.
        Query first = query(MultimediaType.PICTURE, 1);
        assertEquals(2, first.items.size());
        assertEquals(2, first.totalPage);
        assertEquals(1, first.pageId);
        MultiMediaItemBean item = first.items.get(0);
        assertEquals(PIC_1, item.name);
        assertEquals("/pic/" + PIC_1, item.path);
        // The size is reported as a string, not a number.
        assertEquals("1000", item.size);
        // time() uses the default time zone, so the title's digits are expected to be read as
        // local time.
        assertEquals(time(2024, Calendar.MAY, 1, 12, 30, 45, 123), item.lastModified);

        Query second = query(MultimediaType.PICTURE, 2);
        assertEquals(1, second.items.size());
        assertEquals(PIC_3, second.items.get(0).name);
        assertEquals(time(2024, Calendar.MAY, 2, 8, 0, 0, 500), second.items.get(0).lastModified);
        assertEquals(2, second.pageId);

        // Videos are listed apart from pictures: one video gives one page, and the pictures are
        // not counted.
        Query videos = query(MultimediaType.VIDEO, 1);
        assertEquals(1, videos.items.size());
        assertEquals(VIDEO_1, videos.items.get(0).name);
        assertEquals(time(2024, Calendar.MAY, 3, 23, 59, 59, 999), videos.items.get(0).lastModified);
        assertEquals(1, videos.totalPage);
    }

    @Test
    public void deleteRemovesTheFileAndFailsForAFileTheDroneDoesNotHold() throws Exception {
        media.addFile("video", VIDEO_1, 9000);

        assertEquals(Integer.valueOf(0), delete(MultimediaType.VIDEO, VIDEO_1));
        assertTrue(query(MultimediaType.VIDEO, 1).items.isEmpty());
        assertEquals(Integer.valueOf(-1), delete(MultimediaType.PICTURE, PIC_1));
    }

    @Test
    public void malformedTitleFailsTheQuery() throws Exception {
        media.addFile("pic", PIC_1, 1000);
        // This title lacks the date and time groups, and one such title fails the whole query with
        // -1, even though PIC_1 is well formed.
        media.addFile("pic", "EVX0042.jpg", 1000);

        assertEquals(Integer.valueOf(-1), query(MultimediaType.PICTURE, 1).error);
    }

    @Test
    public void noServerGivesNullListAndMinusOnePages() throws Exception {
        // Binding and then closing a socket yields a loopback port on which nothing is listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            GduConfig.DRONE_WIFI_IP = "127.0.0.1:" + closed.getLocalPort();
        }

        Query result = query(MultimediaType.PICTURE, 1);
        // An unreachable server does not call onQueryFailed: the query succeeds with a null list
        // and -1 for both page values.
        assertNull(result.error);
        assertNull(result.items);
        assertEquals(-1, result.totalPage);
        assertEquals(-1, result.pageId);
    }

    @Test
    public void remoteControllerLinkUsesTheLoopbackPort() throws Exception {
        MediaServerStandIn throughRemote = new MediaServerStandIn(7068, 2);
        try {
            throughRemote.addFile("pic", PIC_2, 2000);
            // Teardown sets this back to MGP03_NONE.
            GlobalVariable.connType = ConnType.MGP03_RC_USB;

            assertEquals(PIC_2, query(MultimediaType.PICTURE, 1).items.get(0).name);
            assertEquals(Integer.valueOf(0), delete(MultimediaType.PICTURE, PIC_2));
            assertTrue(query(MultimediaType.PICTURE, 1).items.isEmpty());
        } finally {
            throughRemote.close();
        }
    }

    /**
     * The month uses Calendar's zero-based constants; milliseconds are set separately because this
     * constructor has no field for them.
     */
    private static long time(int year, int month, int day, int hour, int minute, int second, int ms) {
        Calendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, ms);
        return calendar.getTimeInMillis();
    }

    /**
     * Collects one query result; the latch's countDown and await order the field writes on the
     * callback thread before the reads on the test thread.
     */
    private static class Query implements GduMultimediaManager.OnMultiMediaQueryListener {
        final CountDownLatch done = new CountDownLatch(1);
        List<MultiMediaItemBean> items;
        int totalPage;
        int pageId;
        /**
         * An Integer, so null shows that onQueryFailed was never called.
         */
        Integer error;

        @Override
        public void onQuerySucceed(List<MultiMediaItemBean> multiMediaList, int totalPage, int pageId) {
            this.items = multiMediaList;
            this.totalPage = totalPage;
            this.pageId = pageId;
            done.countDown();
        }

        @Override
        public void onQueryFailed(int error) {
            this.error = error;
            done.countDown();
        }
    }

    private Query query(MultimediaType type, int page) throws InterruptedException {
        Query query = new Query();
        manager.queryMultiMediaByType(type, page, query);
        // Fails the test if neither callback arrives within 10 s.
        assertTrue(query.done.await(10, TimeUnit.SECONDS));
        return query;
    }

    /** 0 for onDeleteSucceed, else the code given to onDeleteFailed. */
    private Integer delete(MultimediaType type, String name) throws InterruptedException {
        // A one-element array, because the anonymous listener cannot assign a captured local
        // variable.
        final Integer[] code = new Integer[1];
        final CountDownLatch done = new CountDownLatch(1);
        manager.deleteMultimediaByType(type, name, new GduMultimediaManager.OnMultiMediaDeleteListener() {
            @Override
            public void onDeleteSucceed() {
                code[0] = 0;
                done.countDown();
            }

            @Override
            public void onDeleteFailed(int error) {
                code[0] = error;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return code[0];
    }
}
