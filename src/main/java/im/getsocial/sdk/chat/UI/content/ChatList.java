/*
 * Shows the current user's private chat rooms in a list, with one placeholder for no rooms,
 * another for a lost connection, and a bottom button that starts a chat or invites friends. The
 * constructor builds the views, wires the click handlers and subscribes to connection state.
 * onResume registers a room-message listener and fetches private rooms, onPause removes the
 * listener, and onDestroy ends the connection subscription. Rooms from the fetch or from incoming
 * private messages go into the adapter, and then presence is fetched for each room's other
 * participant. After each of these changes, updateView sets visibility and the bottom button on
 * the main thread.
 */
package im.getsocial.sdk.chat.UI.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.chat.ChatAdapter;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.chat.PrivateChatRoom;
import im.getsocial.sdk.chat.PublicChatRoom;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatList extends ContentView {
    private static final String TAG = ChatList.class.getSimpleName();

    /**
     * Bound to the main looper so that updateView changes views on the UI thread, whatever thread
     * calls it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout linearLayout;
    private FrameLayout frameLayout;
    private EmptyView noChatsView;
    private EmptyView noConnectionView;
    private OverscrollingListView listView;

    private ChatAdapter chatAdapter = new ChatAdapter();
    private GetSocialChat.RoomMessageListener roomMessageListener;
    /**
     * True while a private-room fetch is in flight; it stops updateView from showing the no-chats
     * placeholder for a list that is only empty because loading has not finished.
     */
    private boolean loadingRooms;

    private AssetButton assetButton;
    private View     dividerView;
    /**
     * Marks the bottom button so removeButton can find it among linearLayout's children.
     */
    private final String ASSET_BUTTON_TAG = "ASSET_BUTTON_TAG";
    /**
     * Set in onResume and cleared in onPause; button clicks do nothing while it is false.
     */
    private boolean active;
    /**
     * Opened in the constructor and ended only in onDestroy, so connection changes still reach
     * updateView while the screen is paused.
     */
    private Subscription connectionListeningSubscription;

    public ChatList(Context context) {
        super(context);

        setTitle(Localisation.getLanguageStrings().ChatListTitle);

        buildView();
        listView.setAdapter(chatAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Opens the chat screen for the room at the tapped position.
                next(Chat.constructForDialog(getContext(), chatAdapter.getItem(position)));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The dialog offers a single action; the click handler checks the chosen label
                // against the same localised string before muting.
                final String[] items = new String[]{Localisation.getLanguageStrings().ChatListBlockUser};
                AlertDialog dlog = new AlertDialog.Builder(getContext())
                        .setAdapter(new SimpleStringAdapter(getContext(), items), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (items[which].equals(Localisation.getLanguageStrings().ChatListBlockUser)) {
                                    final ChatRoom chatRoom = chatAdapter.getItem(position);
                                    // On success, muting only logs the room id; the room stays in
                                    // the list.
                                    ChatManager.getInstance().muteRoom(chatRoom, new ChatGeneralObserver(true) {
                                        @Override
                                        protected void onSuccess(Object... result) {
                                            processMuteChatroomSuccess(chatRoom);
                                        }

                                        @Override
                                        protected void onFailure(String message) {
                                            Log.e(TAG, message);
                                        }
                                    });
                                }
                            }
                        }).setCancelable(true).create();
                dlog.setCanceledOnTouchOutside(true);
                dlog.show();
                return true;
            }
        });

        // Each emitted connection state triggers updateView, which reads the current connection
        // itself rather than using the emitted value.
        connectionListeningSubscription = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>() {
            @Override
            public void call(GSWAMPClient.ConnectionState connectionState) {
                updateView();
            }
        });

        // The loading indicator stays on until rooms arrive, the fetch fails, or updateView finds
        // no connection.
        setLoading(true);
    }

    private void processMuteChatroomSuccess(final ChatRoom chatRoom) {
        Log.i(TAG, chatRoom.getRoomId() + " muted");
    }

    /**
     * Runs on every onResume, so each resume registers a new listener and fetches the full room
     * list again. Messages in public rooms are ignored; a private-room message replaces or adds
     * that room.
     */
    private void subscribeForChatNotifications() {
        roomMessageListener = new GetSocialChat.RoomMessageListener() {
            @Override
            public void onPublicRoomMessage(PublicChatRoom room, ChatMessage message) {
            }

            @Override
            public void onPrivateRoomMessage(final PrivateChatRoom room, ChatMessage message) {
                updateRoom(room);
            }
        };

        GetSocialChat.getInstance().addRoomMessageListener(roomMessageListener);

        // Set before the request so that any updateView in between keeps the no-chats placeholder
        // hidden.
        loadingRooms = true;
        GetSocialChat.getInstance().getPrivateRooms(new OperationCallback<List<PrivateChatRoom>>() {
            @Override
            public void onSuccess(List<PrivateChatRoom> result) {
                loadingRooms = false;
                refreshData(result);
            }

            @Override
            public void onFailure(final Exception exception) {
                loadingRooms = false;
                updateView();
                setLoading(false);
            }
        });
    }

    /**
     * Replaces the whole adapter list with the fetched rooms, refreshes the views, and only then
     * asks for presence, so rooms appear before their presence is known.
     */
    private void refreshData(final List<PrivateChatRoom> result) {
        chatAdapter.setChatRooms(result);
        chatAdapter.notifyDataSetChanged();
        updateView();
        setLoading(false);
        fetchAndSetPresence(result);
    }

    /**
     * Drops every entry with the same room id, then appends the new room at the end. For example,
     * rooms [A, B, C] and a message in B give [A, C, B]. The loop walks a copy, so removing from
     * the real list does not upset the iteration. Presence is then fetched again for the whole
     * list.
     */
    private void updateRoom(final PrivateChatRoom room) {
        List<PrivateChatRoom> existingRooms = chatAdapter.getChatRooms();
        for (PrivateChatRoom existingRoom : new ArrayList<>(existingRooms)) {
            if (existingRoom.getRoomId().equals(room.getRoomId())) {
                existingRooms.remove(existingRoom);
            }
        }
        existingRooms.add(room);
        chatAdapter.setChatRooms(existingRooms);
        chatAdapter.notifyDataSetChanged();
        updateView();
        setLoading(false);
        fetchAndSetPresence(existingRooms);
    }

    /**
     * Collects one guid per room from its other participant. An empty list returns early, so no
     * presence request is sent when there are no rooms.
     */
    private void fetchAndSetPresence(List<PrivateChatRoom> result) {
        List<String> guids = new ArrayList<>();
        for (PrivateChatRoom room : result) {
            guids.add(room.getOtherParticipant().getGuid());
        }

        if (guids.size() == 0) {
            return;
        }

        ChatManager.getInstance().fetchPresence(guids, new ChatGeneralObserver(true) {
            @Override
            protected void onSuccess(final Object... result) {
                // The first result is read as a JSON object that maps each guid to a presence
                // number, which PresenceType.fromInt turns into a type for the adapter.
                JsonObject presencesMap = (JsonObject) result[0];
                if (presencesMap != null) {
                    int presenceInteger;
                    Map<String, PresenceType> presences = new HashMap<>();
                    for (Map.Entry<String, JsonElement> userPresenceItem : presencesMap.entrySet()) {
                        presenceInteger = userPresenceItem.getValue().getAsInt();
                        presences.put(userPresenceItem.getKey(), PresenceType.fromInt(presenceInteger));
                    }
                    chatAdapter.setPresences(presences);
                    // updateView only changes visibility; the new presences reach the rows through
                    // the adapter set just above.
                    updateView();
                } else {
                    Log.e(TAG, "Could not fetch presence");
                }
            }

            @Override
            protected void onFailure(final String message) {
                Log.e(TAG, message);
            }
        });
    }

    @Override
    public void onResume() {
        active = true;
        subscribeForChatNotifications();
    }

    @Override
    public void onPause() {
        active = false;
        // The listener is null if onPause comes before any onResume.
        if (roomMessageListener != null) {
            GetSocialChat.getInstance().removeRoomMessageListener(roomMessageListener);
        }
    }

    @Override
    public void onDestroy() {
        connectionListeningSubscription.unsubscribe();
    }

    /**
     * When connected, it shows the list and the bottom button, hides the no-connection view, and
     * shows the no-chats view only if the adapter is empty and no fetch is running. When not
     * connected, it stops the loading indicator, removes the button, and shows only the
     * no-connection view.
     */
    public void updateView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (GSWAMPClient.getInstance().isConnected()) {
                    refreshButton(true);
                    noConnectionView.setVisibility(View.GONE);
                    noChatsView.setVisibility(chatAdapter.isEmpty() && !loadingRooms ? View.VISIBLE : View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    setLoading(false);
                    refreshButton(false);
                    noConnectionView.setVisibility(View.VISIBLE);
                    noChatsView.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The tagged button is always removed first, so a disconnect leaves no button. When connected,
     * the divider and button are rebuilt from scratch, and any previous ones are removed before
     * the new ones are added, so each appears only once.
     */
    private void refreshButton(boolean isConnected) {
        removeButton();
        if (isConnected) {
            InternalUser user = Session.getInstance().get(Session.Entity.Type.USER).getResource();
            int height = GetSocial.getConfiguration().getDimension("divider.height");
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
            if (dividerView != null) {
                linearLayout.removeView(dividerView);
            }
            dividerView = new View(getContext());
            dividerView.setLayoutParams(params);
            dividerView.setBackgroundColor(GetSocial.getConfiguration().getColor("divider.bg-color"));
            linearLayout.addView(dividerView);
            if (assetButton != null) {
                linearLayout.removeView(assetButton);
            }
            // Users who follow at least one person get the start-chat button; a missing
            // relationships summary or zero followed gives the invite button.
            if (user.getRelationshipsSummary() != null && user.getRelationshipsSummary().getNumberOfFollowed() != 0) {
                assetButton = getStartChatButton();
            } else {
                assetButton = getSmartInviteButton();
            }
            linearLayout.addView(assetButton);
            // This bottom padding equals the button height set in createButton, so placeholder
            // content sits above the button bar that overlaps it in the frame.
            noChatsView.setPadding(0, 0, 0, scale(68));
            noConnectionView.setPadding(0, 0, 0, scale(68));
        }
    }

    private AssetButton getSmartInviteButton() {
        AssetButton assetButton = createButton(Localisation.getLanguageStrings().InviteFriends, "invite-friends-button.bg-image-normal", "invite-friends-button.bg-image-normal-insets", "invite-friends-button.bg-image-pressed", "invite-friends-button.bg-image-pressed-insets", "invite-friends-button.text-style", "invite-friends-button.text-y-offset-normal", "invite-friends-button.text-y-offset-pressed", "invite-friends-button.bar-color");
        assetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click while the screen is paused is ignored.
                if (active) {
                    GetSocial.getInstance().onInviteButtonClickListenerIntent(PluginUtils.Source.ChatRoomList);
                }
            }
        });
        return assetButton;
    }

    private AssetButton getStartChatButton() {
        AssetButton assetButton = createButton(Localisation.getLanguageStrings().ProfileSendChatMessageButton, "start-chat-button.bg-image-normal", "start-chat-button.bg-image-normal-insets", "start-chat-button.bg-image-pressed", "start-chat-button.bg-image-pressed-insets", "start-chat-button.text-style", "start-chat-button.text-y-offset-normal", "start-chat-button.text-y-offset-pressed", "start-chat-button.bar-color");
        assetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (active) {
                    // Opens the list of people the current user follows; picking one with a guid
                    // opens a chat with them, and cancelling does nothing.
                    final CoreEntityList coreEntityList = new CoreEntityList(getContext());
                    String guid = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
                    coreEntityList.setGuid(guid);
                    coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
                    coreEntityList.setTitle(Localisation.getLanguageStrings().ProfileSendChatMessageButton);
                    coreEntityList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
                        @Override
                        public void onCoreEntitySelected(CoreEntity coreEntity) {
                            String guid = coreEntity.getGuid();
                            if (guid != null) {
                                next(Chat.constructWithUserId(getContext(), guid));
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    next(coreEntityList);
                }
            }
        });
        return assetButton;
    }

    /**
     * Every argument except text is a configuration key, looked up here for images, text style,
     * text offsets and bar colour; the button is full width and 68 scaled units tall.
     */
    private AssetButton createButton(final String text, final String bgImageNormal, final String bgImageNormalInsets, final String bgImagePressed, final String bgImagePressedInsets, final String textStyle, final String textYOffsetNormal, final String textYOffsetPressed, final String barColor) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scale(68));
        AssetButton assetButton = new AssetButton(getContext(), bgImageNormal, bgImageNormalInsets, bgImagePressed, bgImagePressedInsets);
        assetButton.setTextStyle(GetSocial.getConfiguration().getTextStyle(textStyle));
        assetButton.setTextYOffsets(GetSocial.getConfiguration().getDimension(textYOffsetNormal), GetSocial.getConfiguration().getDimension(textYOffsetPressed));
        assetButton.setBackgroundColor(GetSocial.getConfiguration().getColor(barColor));
        assetButton.setLayoutParams(params);
        assetButton.setPadding(scale(10), scale(10), scale(10), scale(10));
        assetButton.setText(text);
        // The tag is what removeButton looks for; without it the old button would stay next to the
        // new one.
        assetButton.setTag(ASSET_BUTTON_TAG);

        return assetButton;
    }

    private void removeButton() {
        AssetButton button = (AssetButton) linearLayout.findViewWithTag(ASSET_BUTTON_TAG);
        if (button != null) {
            linearLayout.removeView(button);
        }
    }

    /**
     * Builds a frame that fills the space left below the content view's fixed part. Both
     * placeholders go in first and linearLayout last, so the list, divider and button are drawn
     * over the placeholders. The constructor needs listView to exist before it sets the adapter
     * and listeners.
     */
    private void buildView() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);

        frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(params);
        addStaticView(frameLayout);

        noChatsView = new EmptyView(getContext());
        noChatsView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-chat-messages-placeholder.bg-image"));
        noChatsView.setEmptyTitle(Localisation.getLanguageStrings().ChatListPlaceholderTitle);
        noChatsView.setEmptyText(Localisation.getLanguageStrings().ChatListPlaceholderMessage);
        noChatsView.setVisibility(View.GONE);
        frameLayout.addView(noChatsView);

        noConnectionView = new EmptyView(getContext());
        noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
        noConnectionView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
        noConnectionView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
        noConnectionView.setVisibility(View.GONE);
        frameLayout.addView(noConnectionView);

        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(linearLayout);

        listView = new OverscrollingListView(getContext(), null, null);
        // Weight 1 with zero height lets the list take all the height left above the divider and
        // button.
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(0);
        linearLayout.addView(listView);
    }

    @Override
    public int getSourceIdentifier() {
        return 2;
    }
}
