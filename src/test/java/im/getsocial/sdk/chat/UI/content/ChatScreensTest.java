/*
 * Drives the chat screens in Robolectric against Backend. Each test signs alice in, places one
 * ContentView under a FrameLayout in a real Activity, lets peers talk through the server, and
 * polls with idleUntil until the views show the expected text. Helpers walk the view tree: texts
 * collects the visible texts depth-first, find returns the first view of a type, and messages
 * unwraps the message adapter. tearDown clears the listeners on the GetSocial singleton and closes
 * the peers.
 */
package im.getsocial.sdk.chat.UI.content;

import android.app.Activity;
import android.content.ClipboardManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import im.getsocial.sdk.chat.Backend;
import im.getsocial.sdk.chat.Backend.Peer;
import im.getsocial.sdk.chat.Backend.Result;
import im.getsocial.sdk.chat.ChatAdapter;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.ChatRoomAdapter;
import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.chat.PrivateChatRoom;
import im.getsocial.sdk.chat.PublicChatRoom;
import im.getsocial.sdk.chat.UI.components.ChatListRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static im.getsocial.sdk.chat.Backend.ALICE;
import static im.getsocial.sdk.chat.Backend.BOB;
import static im.getsocial.sdk.chat.Backend.CAROL;
import static im.getsocial.sdk.chat.Backend.DAVE;
import static im.getsocial.sdk.chat.Backend.ERIN;
import static im.getsocial.sdk.chat.Backend.idleFor;
import static im.getsocial.sdk.chat.Backend.idleUntil;
import static im.getsocial.sdk.chat.Backend.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // Runs before the activity is built; an open connection of alice's is reused.
        Backend.signIn();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() throws InterruptedException {
        // These listeners live on the singleton and outlive a test; clearing them keeps one test's
        // lambdas from catching the next test's clicks.
        GetSocial.getInstance().setOnActionPerformListener(null);
        GetSocial.getInstance().setOnUserAvatarClickHandler(null);
        GetSocial.getInstance().setOnInviteButtonClickListener(null);
        Backend.closePeers();
    }

    private <T extends ContentView> T show(T view) {
        // Only one child at a time, so shown() can read child 0.
        root.removeAllViews();
        root.addView(view);
        // show resumes the view itself after attaching it.
        view.onResume();
        return view;
    }

    private ContentView shown() {
        return (ContentView) root.getChildAt(0);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree. The order is the view's own text,
        // then its children, so EditText and Button texts are included too.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Pre-order depth-first search; returns the view itself when it matches, otherwise the
        // first match among its descendants, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ChatRoomAdapter messages(Chat chat) {
        ListView list = find(chat, OverscrollingListView.class);
        // Before the chat has loaded the list has no adapter, and an empty ChatRoomAdapter gives a
        // count of 0. Afterwards the real adapter is unwrapped from its HeaderViewListAdapter.
        return list.getAdapter() == null ? new ChatRoomAdapter() : (ChatRoomAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static List<String> messageTexts(Chat chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages(chat).getCount(); i++) {
            // Text of each message's content, in adapter order.
            texts.add(messages(chat).getItem(i).getContent().getText());
        }
        return texts;
    }

    private static ChatListRow rowWith(ChatList list, String text) {
        ListView listView = find(list, OverscrollingListView.class);
        // Looks only at attached child rows, so a room whose row is scrolled off is not found.
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (texts(listView.getChildAt(i)).contains(text)) {
                return (ChatListRow) listView.getChildAt(i);
            }
        }
        return null;
    }

    private static void pullDown(ListView list) {
        long now = SystemClock.uptimeMillis();
        // A drag at x 100 from y 50 through 100 and 150 to 450, then up: 400 px downward, every
        // event stamped with the same time. Callers scroll to the top first.
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 450}, {MotionEvent.ACTION_UP, 450}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], 100, touch[1], 0));
        }
    }

    /** The chat list, once it shows the row of alice's room with bob after bob said the text. */
    private ChatList listAfter(Peer bob, String text) throws Exception {
        // A room without a name, made by bob with alice in it.
        String topic = bob.room(null, ALICE);
        bob.say(topic, text);
        ChatList list = show(new ChatList(activity));
        idleUntil(() -> rowWith(list, text) != null);
        // Waiting for the subscription lets later messages from bob reach the list live.
        Backend.awaitSubscription(topic);
        return list;
    }

    @Test
    public void chatListShowsItsRoomsAndUpdatesLive() throws Exception {
        Peer bob = new Peer(BOB);
        ChatList list = listAfter(bob, "see you");
        // The row first appears from the room list; "Online" shows up only once bob's presence has
        // been fetched, so the test polls for both.
        idleUntil(() -> rowWith(list, "see you") != null && texts(rowWith(list, "see you")).contains("Online"));
        ChatListRow row = rowWith(list, "see you");
        assertTrue(texts(row).contains("Bob"));
        // Bob's message is unread, so the row must use the configured unread background color.
        assertEquals(GetSocial.getConfiguration().getColor("notification-list-item.bg-color-unread"), ((ColorDrawable) row.getBackground()).getColor());

        bob.say(bob.room(null, ALICE), "one more");
        idleUntil(() -> rowWith(list, "one more") != null);

        // a row scrolled off and bound to a room without messages
        ChatListRow recycled = rowWith(list, "one more");
        ChatAdapter adapter = (ChatAdapter) find(list, OverscrollingListView.class).getAdapter();
        // Replaces the rooms with one room for a user not on the server, who has no messages and a
        // null relationships summary.
        adapter.setChatRooms(new ArrayList<>(Arrays.asList(ChatManager.getInstance().createPrivateChatRoomForUser(new InternalUser("u-frank", "Frank", "", null)))));
        // Binding the recycled row to the new room must clear what bob's row showed: the expected
        // first three texts are the name and two empty strings.
        adapter.getView(0, recycled, list);
        assertEquals(Arrays.asList("Frank", "", ""), texts(recycled).subList(0, 3));
    }

    @Test
    public void chatListRowsOpenTheChatBlockOnLongPressAndShowTheUserOnAvatarTap() throws Exception {
        Peer bob = new Peer(BOB);
        ChatList list = listAfter(bob, "tap me");
        ListView listView = find(list, OverscrollingListView.class);
        ChatListRow row = rowWith(list, "tap me");
        // The row's tag is its ChatRoom, so its index in the adapter's room list gives the item
        // position.
        int position = ((ChatAdapter) listView.getAdapter()).getChatRooms().indexOf(row.getTag());

        List<String> clicked = new ArrayList<>();
        GetSocial.getInstance().setOnUserAvatarClickHandler(user -> clicked.add(user.getGuid()));
        // Tapping the avatar must hand bob's user to the click handler.
        find(row, AvatarView.class).performClick();
        assertEquals(Arrays.asList(BOB), clicked);

        ChatRoom room = (ChatRoom) row.getTag();
        listView.getOnItemLongClickListener().onItemLongClick(listView, row, position, 0);
        // Picks the first dialog item; after the waits, bob's next message must not become the
        // room's last message.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleFor(300);
        bob.say(bob.room(null, ALICE), "after the block");
        idleFor(300);
        assertEquals("tap me", room.getLastMessage().getContent().getText());
        // Undoes the block on the server, which later tests share.
        Result.of(result -> ChatManager.getInstance().unmuteRoom(room, result));

        listView.performItemClick(row, position, 0);
        // An item click replaces the list with a Chat under the same root.
        assertTrue(shown() instanceof Chat);
    }

    @Test
    public void theStartChatButtonListsFollowedUsersAndAUserFollowingNobodyGetsInvite() throws Exception {
        ChatList list = show(new ChatList(activity));
        // The start button appears only after loading, so the test polls for its tag.
        idleUntil(() -> list.findViewWithTag("ASSET_BUTTON_TAG") != null);
        list.findViewWithTag("ASSET_BUTTON_TAG").performClick();
        CoreEntityList following = (CoreEntityList) shown();
        ListView users = find(following, ListView.class);
        // Waits for exactly two followed users before picking one.
        idleUntil(() -> users.getAdapter() != null && users.getAdapter().getCount() == 2);
        // The adapter items are the display names; the index of Carol is chosen whichever order
        // they arrive in.
        users.performItemClick(null, users.getAdapter().getItem(0).equals("Carol") ? 0 : 1, 0);
        // The chat is ready once it shows Carol and its message list has an adapter.
        idleUntil(() -> shown() instanceof Chat && texts(shown()).contains("Carol") && find(shown(), OverscrollingListView.class).getAdapter() != null);

        // Switches the session to carol; the next setUp signs alice in again.
        Result.<Void>of(result -> GetSocial.getInstance().init(Backend.url(), CAROL, result));
        List<PluginUtils.Source> invited = new ArrayList<>();
        GetSocial.getInstance().setOnInviteButtonClickListener(invited::add);
        ChatList carols = show(new ChatList(activity));
        idleUntil(() -> carols.findViewWithTag("ASSET_BUTTON_TAG") != null);
        // Carol's list shows the invite text on the start button instead of the followed users.
        assertTrue(texts(carols).contains("Invite friends"));
        carols.findViewWithTag("ASSET_BUTTON_TAG").performClick();
        // One click reports the ChatRoomList source exactly once.
        assertEquals(Arrays.asList(PluginUtils.Source.ChatRoomList), invited);
    }

    @Test
    public void aChatWithAUserByProviderIdShowsHistoryTypesAndSendsWhenTheActionIsAllowed() throws Exception {
        Peer bob = new Peer(BOB);
        String topic = bob.room(null, ALICE);
        bob.say(topic, "how are you");
        // Bob subscribes so that his events list receives what alice sends to the room.
        bob.subscribe(topic);
        // Loads alice's private rooms first, so the room with bob is known when the chat opens.
        Result.<List<PrivateChatRoom>>of(result -> GetSocialChat.getInstance().getPrivateRooms(result));
        // The chat is identified by a provider id, and the assertions expect it to reach bob.
        Chat chat = show(Chat.constructWithUserIdAndProviderId(activity, "fb-bob", "facebook"));
        idleUntil(() -> messageTexts(chat).contains("how are you"));
        assertTrue(texts(chat).contains("Bob"));

        List<GetSocial.Action> asked = new ArrayList<>();
        boolean[] allowed = {false};
        // Records every action asked for and answers with allowed[0]; a one-element array lets the
        // test change the answer after the lambda is made.
        GetSocial.getInstance().setOnActionPerformListener((action, finalizer) -> {
            asked.add(action);
            finalizer.finalize(allowed[0]);
        });
        EditText field = find(chat, EditText.class);
        field.setText("fine thanks");
        find(chat, Button.class).performClick();
        // Gives a message that should not have gone out the time to show up.
        idleFor(300);
        assertFalse(messageTexts(chat).contains("fine thanks"));
        allowed[0] = true;
        find(chat, Button.class).performClick();
        // Sending clears the field once the message is shown.
        idleUntil(() -> messageTexts(chat).contains("fine thanks") && field.getText().length() == 0);
        // Asked once per click, denied or not.
        assertEquals(Arrays.asList(GetSocial.Action.SEND_PRIVATE_CHAT_MESSAGE, GetSocial.Action.SEND_PRIVATE_CHAT_MESSAGE), asked);
        // Bob must get the message and a status event.
        idleUntil(() -> bob.events.toString().contains("\"type\":\"status\"") && bob.events.toString().contains("fine thanks"));

        Drawable badge = find(chat, ImageView.class).getDrawable();
        // After onDestroy the chat must not react to bob leaving: the same drawable object stays
        // in the first ImageView.
        chat.onDestroy();
        bob.closeBlocking();
        idleFor(300);
        assertSame(badge, find(chat, ImageView.class).getDrawable());
    }

    @Test
    public void aChatOpenedRightAfterTheStartShowsTheRoomThatWasNotDiscoveredYet() throws Exception {
        // Bob's place is taken by carol, so erin's message arrives while alice is signed out;
        // signIn then brings alice back right before the chat opens.
        Result.<Void>of(result -> GetSocial.getInstance().init(Backend.url(), CAROL, result));
        Peer erin = new Peer(ERIN);
        erin.say(erin.room(null, ALICE), "hi alice");
        Backend.signIn();
        Chat chat = show(Chat.constructWithUserId(activity, ERIN));
        idleUntil(() -> messageTexts(chat).contains("hi alice"));
    }

    @Test
    public void aPublicRoomChatJoinsOnResumeTellsToSayHelloAndLeavesOnPause() throws Exception {
        String name = unique("plaza");
        Chat chat = show(Chat.constructForRoomName(activity, name));
        // An empty public room shows the hello tooltip once joining is done.
        idleUntil(() -> texts(chat).contains("Say hello!"));
        PublicChatRoom room = ChatManager.getInstance().getPublicChatRoom(name);
        assertTrue(room.isSubscribed());
        assertTrue(texts(chat).contains(name));

        Peer bob = new Peer(BOB);
        // Only bob is listed, and the topic is "g:" plus the room name, so he joins the same
        // public room.
        bob.say(bob.room(name), "welcome");
        idleUntil(() -> messageTexts(chat).contains("welcome"));
        chat.onPause();
        // Pausing must leave the room.
        idleUntil(() -> !room.isSubscribed());
    }

    @Test
    public void pullingDownLoadsOlderMessagesAndLongPressesCopyTextOrRemoveTheSender() throws Exception {
        Peer bob = new Peer(BOB);
        String name = unique("busy");
        String topic = bob.room(name);
        // 22 messages, n1 to n22: the first page shows 20, and the pull must load the remaining 2
        // so that item 0 becomes n1.
        for (int i = 1; i <= 22; i++) {
            bob.say(topic, "n" + i);
        }
        Chat chat = show(Chat.constructForRoomName(activity, name));
        idleUntil(() -> messages(chat).getCount() == 20);
        OverscrollingListView list = find(chat, OverscrollingListView.class);
        list.setSelection(0);
        // Lets the scroll to the top settle before the drag.
        idleFor(100);
        pullDown(list);
        idleUntil(() -> messages(chat).getCount() == 22);
        assertEquals("n1", messages(chat).getItem(0).getContent().getText());

        // List position 3 is expected to hold n2; the first dialog item copies its text to the
        // clipboard.
        chat.onItemLongClick(list, null, 3, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("n2", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        View row = messages(chat).getView(0, null, list);
        find(row, AvatarView.class).performLongClick();
        // The first item of the avatar's dialog removes the sender, which a toast confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> "User removed".equals(ShadowToast.getTextOfLatestToast()));

        list.setSelection(0);
        idleFor(100);
        Backend.dropConnections();
        pullDown(list);
        // Without a connection the pull must end with the view at list position 0 collapsed to
        // height 0.
        idleUntil(() -> list.getAdapter().getView(0, null, list).getLayoutParams().height == 0);
    }

    @Test
    public void aUserWithAnOldChatVersionIsAskedToUpdateTheGame() {
        Chat chat = show(Chat.constructWithUserId(activity, DAVE));
        idleUntil(() -> texts(chat).contains("This user needs to update the game to chat."));
        // The input stays disabled for a user who cannot chat.
        assertFalse(find(chat, EditText.class).isEnabled());
    }

    @Test
    public void screensShowConnectionLostAndTheChatReloadsWhenItIsBack() throws Exception {
        String name = unique("outage");
        Chat chat = show(Chat.constructForRoomName(activity, name));
        // One list that is never shown and one that is destroyed at once: after the drop only the
        // live one may show the banner.
        ChatList list = new ChatList(activity);
        ChatList destroyed = new ChatList(activity);
        destroyed.onDestroy();
        idleUntil(() -> texts(chat).contains("Say hello!"));
        Backend.dropConnections();
        find(chat, EditText.class).setText("not sent");
        find(chat, Button.class).performClick();
        idleUntil(() -> texts(chat).contains("Connection lost") && texts(list).contains("Connection lost"));
        assertFalse(texts(destroyed).contains("Connection lost"));
        // A send while offline keeps the typed text in the field.
        assertEquals("not sent", find(chat, EditText.class).getText().toString());
        ChatList openedOffline = new ChatList(activity);
        // A list opened while offline shows the banner after onResume.
        openedOffline.onResume();
        idleUntil(() -> texts(openedOffline).contains("Connection lost"));
        Peer bob = new Peer(BOB);
        bob.say(bob.room(name), "missed");
        // A message sent while alice is offline must appear once she is back, and the banner must
        // go.
        idleUntil(() -> messageTexts(chat).contains("missed") && !texts(chat).contains("Connection lost"));
    }
}
