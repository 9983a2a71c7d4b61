/*
 * Builds a chat screen for one chat room: a list of messages stacked from the bottom, an input bar
 * for sending text, an animated tooltip bubble and a no-connection placeholder. The static
 * construct methods return the view at once and find the room in the background, by user id, by
 * provider id, by public room name, or from a room passed in. Most of those paths end in
 * handleChatRoom, which creates the adapter, sets the title and presence badge, then subscribes to
 * a public room or loads history for a private one, and registers message and presence listeners.
 * The shared flags loadingChatHistory and subscribingRoom stop a subscription and a history load
 * from running at the same time. onResume subscribes or reloads again and listens to the WAMP
 * connection state; onPause and onDestroy remove what was registered. Pulling the list down past a
 * threshold fetches an older page of messages and puts it in front of the list.
 */
package im.getsocial.sdk.chat.UI.content;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.sdk.chat.ChatManager;
import im.getsocial.sdk.chat.ChatMessage;
import im.getsocial.sdk.chat.ChatMessageContent;
import im.getsocial.sdk.chat.ChatRoom;
import im.getsocial.sdk.chat.ChatRoomAdapter;
import im.getsocial.sdk.chat.GetSocialChat;
import im.getsocial.sdk.chat.PrivateChatRoom;
import im.getsocial.sdk.chat.PublicChatRoom;
import im.getsocial.sdk.chat.TypingStatus;
import im.getsocial.sdk.chat.observers.ChatGeneralObserver;
import im.getsocial.sdk.chat.observers.ChatManagerObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.PresenceType;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.CompatibilityManager;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The constructor is private, so instances come only from the static construct methods below,
 * which receive the Context.
 */
@SuppressLint("ViewConstructor")
public class Chat extends ContentView implements AdapterView.OnItemLongClickListener
{

    /**
     * Reports how subscribeForRoom ended; reconnectAndSendText uses it to send a message only once
     * the room is subscribed. subscribeForRoom also accepts null here, and then reports to no one.
     */
    interface SubscribeChatRoomListener
    {
        void onSuccess();

        void onFailure(String errorString);
    }

    /**
     * Null until handleChatRoom receives a room, and it stays null when finding the room failed.
     * removeUserFromRoom replaces it with the room its callback returns.
     */
    private ChatRoom chatRoom;
    /**
     * Created in handleChatRoom once per non-null room. Its list is ordered oldest first: the pull
     * handler uses index 0 as the anchor for older messages and adds the older page in front of
     * it.
     */
    private ChatRoomAdapter chatRoomAdapter;
    /**
     * Bound to the main looper, so updateView and the delayed tooltip run on the UI thread even
     * when they are triggered from network callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay, 5000 ms, before the update-game tooltip appears after a room could not be found.
     */
    private static final long userCouldNotConnectTimeoutMillis = TimeUnit.SECONDS.toMillis(5);
    /**
     * Set by the setTitle override. handleChatRoom checks it so that a title already set, for
     * example the display name set in handleEntity, is not overwritten.
     */
    private boolean hasTitle;
    /**
     * True while the first page of history is being fetched; loadChatHistory and subscribeForRoom
     * both return early while it is set.
     */
    private boolean loadingChatHistory;
    /**
     * True while a public room subscription is in flight. loadChatHistory refuses to run while it
     * is set, so the subscribe callback clears it before loading history.
     */
    private boolean subscribingRoom;
    /**
     * Page size used both for the first history load and for each pull-to-refresh page.
     */
    private static final int HISTORY_MSG_PER_PAGE = 20;
    /**
     * Count of list rows placed before the first message. It is added to message counts when
     * scrolling and subtracted from the clicked position on long click; for example, after 20
     * messages are loaded the list is moved to row 22.
     */
    private final int extraViewCount = 2;

    /**
     * Pull-to-refresh header above the list. It shows a hint text while the user drags, then a
     * loading indicator while an older page is fetched; point is both the row height and the drag
     * threshold in pixels.
     */
    class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener
    {
        private TextView textView;
        private LoadingIndicator progressBar;
        private int point = scale(64);

        public OverscrollView(Context context)
        {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.BOTTOM);

            LayoutParams textViewLayoutParams =
                    new LayoutParams(LayoutParams.MATCH_PARENT, point);
            textView = new TextView(context);
            Utilities.setTextStyle(textView, GetSocial.getConfiguration().getTextStyle("overscroll.text-style"));
            textView.setLayoutParams(textViewLayoutParams);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            LayoutParams progressBarLayoutParams =
                    new LayoutParams(LayoutParams.MATCH_PARENT, point);
            progressBar = new LoadingIndicator(getContext());
            progressBar.setLayoutParams(progressBarLayoutParams);
            progressBar.setPadding(scale(8), scale(8), scale(8), scale(8));
            progressBar.setVisibility(View.GONE);
            addView(progressBar);
        }

        /**
         * Called while the user drags the list. It always shows the text and hides the indicator,
         * then picks the hint: with point at 128 px, 100 visible pixels shows the pull hint and
         * 130 shows the release hint.
         */
        @Override
        public void onVisiblePixelsChanged(int pixels)
        {
            textView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            if (pixels < point)
            {
                textView.setText(Localisation.getLanguageStrings().PullDownToRefresh);
            }
            else
            {
                textView.setText(Localisation.getLanguageStrings().ReleaseToRefresh);
            }
        }

        /**
         * Returns how many pixels of the header stay visible once the user lets go: point when the
         * threshold was reached, otherwise 0 so the header springs back.
         */
        @Override
        public int onReleasedAt(int pixels, final OverscrollingListView.OnOverscrollActionDoneListener listener)
        {
            if (pixels >= point)
            {
                // An older page can only be requested relative to an existing message, so with an
                // empty list nothing is fetched.
                if (chatRoomAdapter.getMessages().size() > 0)
                {
                    textView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    ChatMessage chatMessage = chatRoomAdapter.getMessages().get(0);
                    // Asks for up to 20 messages older than the oldest one now shown, which sits
                    // at index 0.
                    chatRoom.getMessagesBeforeChatMessage(chatMessage, HISTORY_MSG_PER_PAGE, new OperationCallback<List<ChatMessage>>()
                    {
                        @Override
                        public void onSuccess(List<ChatMessage> messages)
                        {
                            // Count is taken before the merge because addAll grows this same list;
                            // the scroll below must know only how many rows were added.
                            int messagesCount = messages.size();
                            // Puts the older page in front of the current messages by appending
                            // the current ones to the returned list, then hands the merged list to
                            // the adapter.
                            messages.addAll(chatRoomAdapter.getMessages());
                            chatRoomAdapter.setMessages(messages);
                            chatRoomAdapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            // Scrolls so that the message that was at the top before stays just
                            // below the header. With 20 new messages this selects row 22, offset
                            // by point plus 16 scaled pixels.
                            overscrollingListView.setSelectionFromTop(messagesCount + extraViewCount, point + scale(16));

                            // The overscroll listener is told the action is done only in a later
                            // turn of the message loop, after the adapter change and the new
                            // selection have been queued.
                            overscrollingListView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    listener.onOverscrollActionDone();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Exception exception)
                        {
                            // On failure only the indicator is hidden and the action ended; the
                            // messages shown are not changed.
                            progressBar.setVisibility(View.GONE);
                            listener.onOverscrollActionDone();
                        }
                    });

                }
                return point;
            }
            else
            {
                // not released enough to trigger this action
                return 0;
            }
        }

    }

    /**
     * Animated bubble used for the new-chat and update-game hints.
     */
    private MultiTextView tooltipView;
    private OverscrollingListView overscrollingListView;
    private Input input;
    /**
     * Set by handleChatRoom, even for a null room. updateView shows the input bar only once this
     * is true.
     */
    private boolean setChatRoomWasCalled;
    /**
     * Placeholder shown in place of the list and input while the WAMP client is not connected.
     */
    private EmptyView noConnectionView;

    /**
     * Builds every view first, then posts updateView so that the first visibility state matches
     * the connection state.
     */
    private Chat(Context context)
    {
        super(context);
        this.buildView(context);
        this.updateView();
    }

    /**
     * Puts a FrameLayout of weight 1 holding the tooltip, the no-connection view and the list
     * above the input bar, which is added as a second static view. A height of 0 with weight 1
     * gives the frame all the height the input bar does not take.
     */
    @SuppressWarnings("deprecation")
    private void buildView(Context context)
    {
        LinearLayout.LayoutParams staticLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        FrameLayout staticLayer = new FrameLayout(context);
        staticLayer.setLayoutParams(staticLayoutParams);
        this.addStaticView(staticLayer);

        FrameLayout.LayoutParams tooltipLayoutParams =
                new FrameLayout.LayoutParams(scale(213), scale(85), Gravity.CENTER | Gravity.BOTTOM);
        tooltipLayoutParams.bottomMargin = scale(10);
        this.tooltipView = new MultiTextView(context);
        this.tooltipView.setLayoutParams(tooltipLayoutParams);
        this.tooltipView.setPadding(scale(10), 0, scale(10), scale(10));
        this.tooltipView.setMaxLines(3);
        this.tooltipView.setGravity(Gravity.CENTER);
        this.tooltipView.setVisibility(View.GONE);
        CompatibilityManager.viewSetBackground(this.tooltipView, GetSocial.getConfiguration().getDrawable("chat-tooltip.bg-image"));
        staticLayer.addView(this.tooltipView);

        this.noConnectionView = new EmptyView(this.getContext());
        this.noConnectionView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
        this.noConnectionView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
        this.noConnectionView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
        this.noConnectionView.setVisibility(View.GONE);
        staticLayer.addView(this.noConnectionView);

        FrameLayout.LayoutParams listViewLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        OverscrollView overScrollView = new OverscrollView(context);
        // The OverscrollView is passed in as the pull header, so its onVisiblePixelsChanged and
        // onReleasedAt are driven by the list's overscroll.
        this.overscrollingListView = new OverscrollingListView(context, overScrollView, null);
        this.overscrollingListView.setLayoutParams(listViewLayoutParams);
        // Normal transcript mode scrolls to new rows only when the list is already at the bottom,
        // and stacking from the bottom keeps a short conversation anchored above the input.
        this.overscrollingListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        this.overscrollingListView.setStackFromBottom(true);
        this.overscrollingListView.setDivider(null);
        // Long clicks on a row open the copy dialog in onItemLongClick.
        this.overscrollingListView.setOnItemLongClickListener(this);
        this.overscrollingListView.setCacheColorHint(Color.TRANSPARENT);
        staticLayer.addView(this.overscrollingListView);

        AbsListView.LayoutParams headerPlaceholderHeaderLayoutParams =
                new AbsListView.LayoutParams(0, scale(16));
        View headerPlaceholderHeader = new View(context);
        headerPlaceholderHeader.setLayoutParams(headerPlaceholderHeaderLayoutParams);
        // A blank 16-pixel header row leaves space above the first message; it is one of the rows
        // placed before the messages.
        this.overscrollingListView.addHeaderView(headerPlaceholderHeader);

        this.input = new Input(
                this.getContext(),
                Localisation.getLanguageStrings().ChatInputFieldPlaceholder,
                new Input.OnSubmitListener()
                {
                    @Override
                    public void onSubmit(Input input, String text)
                    {
                        // Text is read from the field and trimmed, so a message made only of
                        // whitespace is not sent. It is also not sent when no room has been set.
                        final String message = Chat.this.input.getText().trim();
                        if (chatRoom != null && message.length() > 0)
                        {
                            final ChatMessageContent chatMessageTextContent = ChatMessageContent.createWithText(message);

                            // The action type depends on the room kind and is passed to the host's
                            // listener so that it can allow or block the send.
                            GetSocial.Action action = (chatRoom instanceof PublicChatRoom) ? GetSocial.Action.SEND_PUBLIC_CHAT_MESSAGE : GetSocial.Action.SEND_PRIVATE_CHAT_MESSAGE;
                            // When the host has registered an action listener, sending waits for
                            // its decision; without one the text is sent at once.
                            if (GetSocial.getInstance().getOnActionPerformListener() != null)
                            {
                                // The sender's guid is captured before asking, so that after the
                                // host answers the code can tell whether the signed-in user
                                // changed in the meantime.
                                final String userId = GetSocial.getInstance().getCurrentUser().getGuid();

                                GetSocial.OnActionPerformListener onActionPerformListener = GetSocial.getInstance().getOnActionPerformListener();
                                onActionPerformListener.onActionPerform(action, new GetSocial.OnActionPerformListener.ActionFinalizer()
                                {
                                    @Override
                                    public void finalize(boolean isAllowed)
                                    {
                                        // When the host does not allow the action, nothing is sent
                                        // and the text stays in the field.
                                        if (isAllowed)
                                        {
                                            final String currentUserId = GetSocial.getInstance().getCurrentUser().getGuid();
                                            // Same user: send as is. A different user goes through
                                            // reconnectAndSendText, which handles only public
                                            // rooms and subscribes before sending.
                                            if (userId.equals(currentUserId))
                                            {
                                                doSendText(chatMessageTextContent);
                                            }
                                            else
                                            {
                                                reconnectAndSendText(chatMessageTextContent);
                                            }
                                        }
                                    }
                                });
                            }
                            else
                            {
                                doSendText(chatMessageTextContent);
                            }
                        }
                    }

                    @Override
                    public void onTextChanged()
                    {
                        // Each edit reports TYPING for the room; both results are ignored.
                        chatRoom.setTypingStatus(TypingStatus.TYPING, new OperationVoidCallback()
                        {
                            @Override
                            public void onSuccess()
                            {

                            }

                            @Override
                            public void onFailure(Exception error)
                            {

                            }
                        });
                    }
                });
        // Hidden until a room has been handled. The limit is 1000 characters and the keyboard
        // stays open between sends.
        this.input.setVisibility(View.GONE);
        this.input.setContentDescription("Post Text Field");
        this.input.setKeepKeyBoardOpen(true);
        this.input.setLimit(1000);
        this.input.showTopDivider();
        this.input.setBackgroundConfiguration(GetSocial.getConfiguration(), "chat-input-bar.bg-color");
        this.addStaticView(this.input);
    }

    /**
     * Maps ONLINE and OFFLINE to their configured badge images. A null presence, or any other
     * value, gives null, and that null is passed on to setTitleBadge.
     */
    private Bitmap getPresenceBitmap(PresenceType presenceType)
    {
        Bitmap bitmap = null;
        if (presenceType != null)
        {
            switch (presenceType)
            {
                case ONLINE:
                    bitmap = GetSocial.getConfiguration().getBitmap("presence-online.bg-image");
                    break;
                case OFFLINE:
                    bitmap = GetSocial.getConfiguration().getBitmap("presence-offline.bg-image");
                    break;
                default:
                    break;
            }
        }
        return bitmap;
    }

    /**
     * Returns the view at once and runs GetUser in the background. Success goes through
     * handleEntity; failure calls handleChatRoom(null), which shows a disabled input and, after 5
     * seconds, the update-game tooltip.
     */
    public static Chat constructWithUserId(Context context, String userId)
    {
        final Chat chat = new Chat(context);
        GetUser operation = new GetUser();
        operation.guid = userId;
        operation.setObserver(new OperationObserver(true)
        {

            @Override
            protected final void onSuccess(OperationBase operation)
            {
                InternalUser internalUser = ((GetUser)operation).user;
                chat.handleEntity(internalUser);
            }

            @Override
            protected final void onFailure(OperationBase operation)
            {
                chat.handleChatRoom(null);
            }
        });
        OperationHandler.getInstance().execute(operation);

        return chat;
    }

    /**
     * Finds the user in two steps: GetGuid turns the provider's user id into a guid, then GetUser
     * loads that user for handleEntity. Any failure ends in handleChatRoom(null).
     */
    public static Chat constructWithUserIdAndProviderId(Context context, String userId, String provider)
    {
        final Chat chat = new Chat(context);
        chat.setLoading(true);
        GetGuid getGuidOperation = new GetGuid();
        getGuidOperation.provider = provider;
        getGuidOperation.id = userId;
        getGuidOperation.setObserver(new OperationObserver(true)
        {

            @Override
            protected final void onSuccess(OperationBase operation)
            {
                Session session = Session.getInstance();
                String guid = ((GetGuid)operation).guid;
                // equalsIgnoreCase returns false for a null guid, so a missing guid passes this
                // check and is caught just below. No chat is opened with the signed-in user's own
                // guid.
                if (session.isUserInSession() && session.get(Session.Entity.Type.USER).getGuid().equalsIgnoreCase(guid))
                {
                    // do not handle own guid
                    return;
                }

                // If guid is not found open empty view.
                if (guid == null)
                {
                    chat.handleChatRoom(null);
                    return;
                }

                // Get user by id.
                GetUser getUserOperation = new GetUser();
                getUserOperation.guid = guid;
                getUserOperation.setObserver(new OperationObserver(true)
                {

                    @Override
                    protected void onSuccess(OperationBase operation)
                    {
                        InternalUser internalUser = ((GetUser)operation).user;
                        chat.handleEntity(internalUser);
                    }

                    @Override
                    protected void onFailure(OperationBase operation)
                    {
                        chat.handleChatRoom(null);
                    }
                });
                OperationHandler.getInstance().execute(getUserOperation);
            }

            @Override
            protected final void onFailure(OperationBase operation)
            {
                chat.handleChatRoom(null);
            }
        });
        OperationHandler.getInstance().execute(getGuidOperation);

        return chat;
    }

    /**
     * Asks the chat service for the public room with this name; failure is logged and handled as
     * no room.
     */
    public static Chat constructForRoomName(Context context, String roomName)
    {
        final Chat chat = new Chat(context);
        chat.setLoading(true);
        GetSocialChat.getInstance().getPublicRoom(roomName, new OperationCallback<PublicChatRoom>()
        {
            @Override
            public void onSuccess(PublicChatRoom publicChatRoom)
            {
                chat.handleChatRoom(publicChatRoom);
            }

            @Override
            public void onFailure(Exception e)
            {
                Log.d("Could not create or get a room with that name");
                chat.handleChatRoom(null);
            }
        });
        return chat;
    }

    /**
     * The room is already known, so it is handled in the same call and no lookup is needed.
     */
    public static Chat constructForDialog(Context context, ChatRoom chatRoom)
    {
        final Chat chat = new Chat(context);
        chat.handleChatRoom(chatRoom);
        return chat;
    }

    /**
     * Shows the update-game tooltip. It is scheduled 5 seconds after handleChatRoom(null), and it
     * is cancelled when a public room subscription succeeds and in onPause.
     */
    private Runnable userCouldNotConnectRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);
        }
    };

    /**
     * Last fetched presence of the other participant in a private room, OFFLINE until
     * fetchPresence answers. Presence notifications update the badge without writing this field.
     */
    private PresenceType presence = PresenceType.OFFLINE;

    /**
     * Subscription to the WAMP connection state. onResume creates it only when it is missing or
     * already unsubscribed, so resuming again does not stack listeners.
     */
    private Subscription connectionListeningSubscription;

    /**
     * Returns the superclass value while no room is set, 3 for a private room, 4 for a public room
     * and 0 for any other kind of room.
     */
    @Override
    public int getSourceIdentifier()
    {

        if (chatRoom == null)
        {
            return super.getSourceIdentifier();
        }
        else if (chatRoom instanceof PrivateChatRoom)
        {
            return 3;
        }
        else if (chatRoom instanceof PublicChatRoom)
        {
            return 4;
        }
        return 0;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // If room is not set yet, do not do anything.
        if (chatRoom == null)
        {
            // The construct methods find the room in the background, and handleChatRoom does its
            // own first load, so a resume that comes before that does nothing.
            return;
        }

        // Public rooms are subscribed again, since onPause unsubscribed them, and subscribing also
        // reloads history. Private rooms reload history and presence directly.
        if (chatRoom instanceof PublicChatRoom)
        {
            subscribeForRoom((PublicChatRoom)chatRoom, null);
        }
        else
        {
            loadChatHistory(chatRoom);
            fetchPresence(chatRoom);

        }

        updateView();
        // Each connection state change refreshes which views are visible, and reaching CONNECTED
        // reloads the first page of history for the current room.
        if (connectionListeningSubscription == null || connectionListeningSubscription.isUnsubscribed())
        {
            connectionListeningSubscription = GSWAMPClient.getInstance().getConnectionState().subscribe(new Action1<GSWAMPClient.ConnectionState>()
            {
                @Override
                public void call(GSWAMPClient.ConnectionState state)
                {
                    if (state == GSWAMPClient.ConnectionState.CONNECTED)
                    {
                        loadChatHistory(chatRoom);
                    }
                    updateView();
                }
            });
        }
    }

    /**
     * Undoes what onResume set up: cancels the pending tooltip, hides the bubble, stops listening
     * to the connection, and unsubscribes a public room, ignoring the result.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        handler.removeCallbacks(userCouldNotConnectRunnable);
        this.tooltipView.setVisibility(View.GONE);
        if (connectionListeningSubscription != null)
        {
            connectionListeningSubscription.unsubscribe();
        }

        if (chatRoom instanceof PublicChatRoom)
        {
            PublicChatRoom publicChatRoom = (PublicChatRoom)chatRoom;
            publicChatRoom.unsubscribe(new OperationVoidCallback()
            {
                @Override
                public void onSuccess()
                {

                }

                @Override
                public void onFailure(Exception error)
                {

                }
            });
        }

    }

    /**
     * Removes the message and presence listeners registered in subscribeToChatMessages before the
     * superclass tears the view down; either may still be null if no room was handled.
     */
    @Override
    public void onDestroy()
    {
        if (roomMessageListener != null)
        {
            GetSocialChat.getInstance().removeRoomMessageListener(roomMessageListener);
        }
        if (chatManagerObserver != null)
        {
            ChatManager.getInstance().removeObserver(chatManagerObserver);
        }
        super.onDestroy();
    }


    /**
     * Listener registered with the chat service for the current room; onDestroy uses this
     * reference to remove it.
     */
    private GetSocialChat.RoomMessageListener roomMessageListener;


    /**
     * Posts to the main thread. When connected, the list is shown and the input only after
     * handleChatRoom has run; when not, loading is turned off and the no-connection placeholder
     * replaces the list and input.
     */
    public void updateView()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (GSWAMPClient.getInstance().isConnected())
                {
                    noConnectionView.setVisibility(View.GONE);
                    overscrollingListView.setVisibility(View.VISIBLE);
                    input.setVisibility(setChatRoomWasCalled ? View.VISIBLE : View.GONE);
                }
                else
                {
                    Chat.this.setLoading(false);
                    noConnectionView.setVisibility(View.VISIBLE);
                    overscrollingListView.setVisibility(View.GONE);
                    input.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Records that a title exists so that handleChatRoom keeps it.
     */
    @Override
    public void setTitle(String title)
    {
        super.setTitle(title);
        hasTitle = true;
    }

    /**
     * Sets the other user's name and an OFFLINE badge first. If that user's client is below the
     * required chat version, it shows the tooltip and a disabled input and never asks for a room;
     * otherwise it fetches the private room and passes it on.
     */
    private void handleEntity(final InternalUser internalUser)
    {
        setTitleBadge(getPresenceBitmap(PresenceType.OFFLINE));
        setTitle(internalUser.getDisplayName());
        if (!internalUser.hasRequiredMinimumChatVersion())
        {
            showToolTip(Localisation.getLanguageStrings().ChatMessageUpdateGame);
            input.setVisibility(View.VISIBLE);
            input.setEnabled(false);
            return;
        }
        this.setLoading(true);
        GetSocialChat.getInstance().getPrivateRoom(new User(internalUser), new OperationCallback<PrivateChatRoom>()
        {
            @Override
            public void onSuccess(final PrivateChatRoom privateChatRoom)
            {
                handleChatRoom(privateChatRoom);
            }

            @Override
            public void onFailure(Exception exception)
            {
                Log.d("Cannot create/get room for this user guid " + internalUser.getGuid());
                handleChatRoom(null);
            }
        });
    }

    /**
     * Central setup once the room lookup has ended. It marks the flag that updateView needs to
     * show the input even when the room is null, and stores the room before anything reads it.
     */
    private void handleChatRoom(ChatRoom chatRoom)
    {
        setChatRoomWasCalled = true;
        this.setLoading(true);
        this.chatRoom = chatRoom;

        if (this.chatRoom == null)
        {
            // With no room, the title falls back to the chat list title unless one is already set.
            if (!hasTitle)
            {
                Chat.this.setTitle(Localisation.getLanguageStrings().ChatListTitle);
            }
            // Removing first keeps at most one pending tooltip when this runs more than once.
            handler.removeCallbacks(userCouldNotConnectRunnable);
            handler.postDelayed(userCouldNotConnectRunnable, userCouldNotConnectTimeoutMillis);
            input.setVisibility(View.VISIBLE);
            input.setEnabled(false);
            this.setLoading(false);
            return;
        }

        // A fresh adapter is made for each room; a long click on an avatar offers to remove that
        // user.
        chatRoomAdapter = new ChatRoomAdapter();
        overscrollingListView.setAdapter(chatRoomAdapter);
        chatRoomAdapter.setChatRoomAdapterListener(new ChatRoomAdapter.ChatRoomAdapterListener()
        {
            @Override
            public void avatarLongClicked(final User user)
            {
                showRemoveUserDialog(user);
            }
        });

        if (!hasTitle)
        {
            // Private rooms use the other participant's display name, or an empty title when it is
            // empty; public rooms use the room name.
            String title = "";
            if (this.chatRoom instanceof PrivateChatRoom)
            {
                PrivateChatRoom privateChatRoom = (PrivateChatRoom) this.chatRoom;
                title = TextUtils.isEmpty(privateChatRoom.getOtherParticipant().getDisplayName()) ? "" : privateChatRoom.getOtherParticipant().getDisplayName();
                setTitleBadge(getPresenceBitmap(PresenceType.OFFLINE));
            }
            else if (this.chatRoom instanceof PublicChatRoom)
            {
                PublicChatRoom publicChatRoom = (PublicChatRoom) this.chatRoom;
                title = publicChatRoom.getName();
            }
            Chat.this.setTitle(title);
        }
        // Runs even when a title was already set, as on the handleEntity path, so a private room
        // always starts with an OFFLINE badge until its presence arrives.
        if (this.chatRoom instanceof PrivateChatRoom)
        {
            setTitleBadge(getPresenceBitmap(PresenceType.OFFLINE));
        }

        input.setVisibility(View.VISIBLE);

        // A public room must be subscribed before its history is loaded, and subscribeForRoom
        // loads it once subscribed. A private room loads history and asks for the other
        // participant's presence.
        if (this.chatRoom instanceof PublicChatRoom)
        {
            subscribeForRoom((PublicChatRoom)this.chatRoom, null);
        }
        else
        {
            loadChatHistory(this.chatRoom);
            fetchPresence(this.chatRoom);
        }

        // Registers the listeners for this room's messages and presence; each call registers a new
        // pair.
        subscribeToChatMessages(this.chatRoom);
    }

    /**
     * A dialog with a single option; picking it removes the user from the current room.
     */
    private void showRemoveUserDialog(final User user)
    {
        new AlertDialog.Builder(getContext())
        .setAdapter(new SimpleStringAdapter(getContext(), new String[]{"Remove User"}), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                removeUserFromRoom(user);
            }
        }).create().show();

    }

    /**
     * On success the current room is replaced with the room returned in note[0] and a toast
     * confirms. Failure is ignored.
     */
    private void removeUserFromRoom(final User user)
    {
        ChatManager.getInstance().removeUserFromChatRoom(chatRoom, user, new ChatGeneralObserver(true)
        {
            @Override
            protected void onSuccess(Object... note)
            {
                chatRoom = (ChatRoom) note[0];
                Toast.makeText(getContext(), "User removed", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFailure(String errorString)
            {
            }
        });
    }

    /**
     * Only private rooms show a presence badge; this applies the stored presence field.
     */
    private void refreshTitleBadge()
    {
        if (chatRoom instanceof PrivateChatRoom)
        {
            setTitleBadge(getPresenceBitmap(presence));
        }
    }

    /**
     * Returns true to mark the long click as handled. The copy dialog maps the list position back
     * to a message index.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
    {
        new AlertDialog.Builder(getContext())
                .setAdapter(new SimpleStringAdapter(getContext(), new String[]{"Copy"}), new DialogInterface.OnClickListener()
                {
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // list positions are offset by the views placed before the messages
                        ChatMessage chatMessage = chatRoomAdapter.getTextMessage(position - extraViewCount);
                        // No message comes back for this index when the row is not a text message,
                        // and then nothing is copied.
                        if (chatMessage == null) {
                            return;
                        }

                        ChatMessageContent textContent = chatMessage.getContent();

                        // Before Honeycomb only android.text.ClipboardManager exists; later
                        // versions get a ClipData. NewApi is suppressed because the version check
                        // guards the newer calls.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        {
                            ClipboardManager clipboard = (ClipboardManager) getContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(textContent.getText());
                        }
                        else
                        {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData
                                    .newPlainText("Copied Text", textContent.getText());
                            clipboard.setPrimaryClip(clip);
                        }

                    }
                }).create().show();
        return true;
    }

    /**
     * Replaces the text, then fades in over 400 ms while growing from the centre over 500 ms with
     * an overshoot. AnimationSet(false) lets each child keep its own interpolator.
     */
    private void showToolTip(String text)
    {
        this.tooltipView.clear();
        this.tooltipView.addText(text, GetSocial.getConfiguration().getTextStyle("chat-tooltip.text-style"));
        this.tooltipView.setVisibility(View.VISIBLE);

        AnimationSet set = new AnimationSet(false);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(400);
        fade.setInterpolator(new LinearInterpolator());
        set.addAnimation(fade);

        ScaleAnimation scale = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500);
        scale.setInterpolator(new OvershootInterpolator());
        set.addAnimation(scale);

        this.tooltipView.startAnimation(set);
    }

    /**
     * Plays the reverse of showToolTip. The view is set GONE only when the animation ends, since
     * hiding it at once would cut the animation off.
     */
    private void hideToolTip()
    {
        AnimationSet set = new AnimationSet(false);
        set.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                Chat.this.tooltipView.setVisibility(View.GONE);
            }
        });

        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(400);
        fade.setInterpolator(new LinearInterpolator());
        set.addAnimation(fade);

        ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500);
        scale.setInterpolator(new OvershootInterpolator());
        set.addAnimation(scale);

        this.tooltipView.startAnimation(set);
    }

    /**
     * Skipped while history is loading, while another subscription is in flight, or while
     * disconnected; in that case the listener is never called.
     */
    private void subscribeForRoom(final PublicChatRoom room, final SubscribeChatRoomListener listener)
    {
        if (loadingChatHistory || subscribingRoom || !GSWAMPClient.getInstance().isConnected())
        {
            return;
        }
        // The flag is set before the request and cleared in every outcome. It is cleared before
        // loadChatHistory, because that method returns early while the flag is set.
        subscribingRoom = true;
        this.updateView();
        if (!room.isSubscribed())
        {
            room.subscribe(new OperationVoidCallback()
            {

                @Override
                public void onSuccess()
                {
                    // A room that did subscribe no longer needs the pending update-game tooltip.
                    handler.removeCallbacks(userCouldNotConnectRunnable);
                    subscribingRoom = false;
                    loadChatHistory(room);
                    if (listener != null)
                    {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onFailure(Exception exception)
                {
                    // On failure only loading is turned off; no history is loaded.
                    Chat.this.setLoading(false);
                    subscribingRoom = false;
                    if (listener != null)
                    {
                        listener.onFailure(exception.getMessage());
                    }
                }
            });
        }
        else
        {
            // Already subscribed: history is loaded at once and success is reported.
            subscribingRoom = false;
            loadChatHistory(room);
            if (listener != null)
            {
                listener.onSuccess();
            }
        }
    }

    /**
     * Both listeners compare room ids, so events from other rooms are dropped. Presence
     * notifications carry the presence as an int in note[0] and the room in note[1].
     */
    private void subscribeToChatMessages(final ChatRoom chatRoomToListen)
    {
        if (chatRoomToListen != null)
        {
            roomMessageListener = new GetSocialChat.RoomMessageListener()
            {
                @Override
                public void onPublicRoomMessage(PublicChatRoom room, ChatMessage chatMessage)
                {
                    if (room.getRoomId().equals(chatRoomToListen.getRoomId()))
                    {
                        processChatMessage(chatMessage);
                    }
                }

                @Override
                public void onPrivateRoomMessage(PrivateChatRoom room, ChatMessage chatMessage)
                {
                    if (room.getRoomId().equals(chatRoomToListen.getRoomId()))
                    {
                        processChatMessage(chatMessage);
                    }
                }
            };
            GetSocialChat.getInstance().addRoomMessageListener(roomMessageListener);
        }

        chatManagerObserver = new ChatManagerObserver(true)
        {
            @Override
            protected void onNotification(String notificationName, Object... note)
            {
                if (notificationName.equals(ChatManager.ChatDidReceivePresenceMessageNotification))
                {
                    ChatRoom room = (ChatRoom)note[1];
                    if (room.getRoomId().equals(chatRoomToListen.getRoomId()))
                    {
                        int presenceID = (Integer)note[0];
                        PresenceType presenceType = PresenceType.fromInt(presenceID);
                        processPresenceNotification(presenceType);
                    }
                }
            }
        };
        ChatManager.getInstance().addObserver(chatManagerObserver);
    }

    /**
     * Only messages that have text reach the adapter; any other content is ignored.
     */
    private void processChatMessage(ChatMessage chatMessage)
    {
        ChatMessageContent chatMessageContent = chatMessage.getContent();
        if (chatMessageContent.hasText())
        {
            chatRoomAdapter.handleTextMessage(chatMessage);
        }
    }

    /**
     * Sets the badge straight from the notification, without storing it in the presence field.
     */
    private void processPresenceNotification(PresenceType presenceType)
    {
        Bitmap bitmap = getPresenceBitmap(presenceType);
        setTitleBadge(bitmap);
    }

    private ChatManagerObserver chatManagerObserver;

    /**
     * Asks for the presence of one guid, the other participant's; the result is a JSON object
     * keyed by that guid with an int value.
     */
    private void fetchPresence(final ChatRoom chatRoom)
    {
        // Presence is only shown for the other participant of a private chat room.
        if (chatRoom instanceof PrivateChatRoom)
        {
            PrivateChatRoom privateChatRoom = (PrivateChatRoom)chatRoom;
            final String userGuid = privateChatRoom.getOtherParticipant().getGuid();
            ArrayList<String> list = new ArrayList<>();
            list.add(userGuid);

            ChatManager.getInstance().fetchPresence(list, new ChatGeneralObserver(true)
            {
                @Override
                protected void onSuccess(Object... note)
                {

                    JsonObject resultJSONObject = (JsonObject)note[0];
                    if (!GsonHelper.isNull(resultJSONObject))
                    {
                        // A null result, or a failed request, counts as OFFLINE; either way the
                        // badge is refreshed.
                        int presenceInt = resultJSONObject.get(userGuid).getAsInt();
                        presence = PresenceType.fromInt(presenceInt);
                    }
                    else
                    {
                        presence = PresenceType.OFFLINE;
                    }
                    refreshTitleBadge();

                }

                @Override
                protected void onFailure(String errorString)
                {
                    presence = PresenceType.OFFLINE;
                    refreshTitleBadge();
                }
            });
        }
    }

    /**
     * Loads the first page of up to 20 messages, passing null where the pull handler passes an
     * anchor message. It is guarded by both flags, so it cannot overlap a subscription or another
     * load.
     */
    private void loadChatHistory(final ChatRoom chatRoom)
    {
        if (loadingChatHistory || subscribingRoom)
        {
            return;
        }
        loadingChatHistory = true;
        // chatRoomAdapter is set by handleChatRoom before any call here.
        chatRoomAdapter.notifyDataSetChanged();
        updateView();
        chatRoom.getMessagesBeforeChatMessage(null, HISTORY_MSG_PER_PAGE, new OperationCallback<List<ChatMessage>>()
        {
            @Override
            public void onSuccess(List<ChatMessage> messages)
            {
                // An empty room shows the new-chat tooltip and is not marked as read.
                if (messages.size() == 0)
                {
                    Chat.this.setLoading(false);
                    loadingChatHistory = false;
                    showToolTip(Localisation.getLanguageStrings().NewChatToolTip);
                    updateView();
                    return;
                }

                // Replaces the adapter's whole list, so older pages loaded by pulling are dropped
                // when history reloads, for example after a reconnect.
                chatRoomAdapter.setMessages(messages);

                Chat.this.hideToolTip();
                Chat.this.updateView();
                // Scrolls to the newest message: with 20 messages that is row 22, 16 scaled pixels
                // from the top.
                overscrollingListView.setSelectionFromTop(messages.size() + extraViewCount, scale(16));
                Chat.this.setLoading(false);
                loadingChatHistory = false;
                // Marks the room held in the field, not the parameter, as read.
                markRoomAsRead(Chat.this.chatRoom);
            }

            @Override
            public void onFailure(Exception e)
            {
                Chat.this.setLoading(false);
                loadingChatHistory = false;
            }
        });
    }

    /**
     * Tells the chat manager the room has been read; the result is only logged.
     */
    private void markRoomAsRead(final ChatRoom chatRoom)
    {
        ChatManager.getInstance().markChatRoomAsRead(chatRoom, new ChatGeneralObserver(true)
        {
            @Override
            protected void onSuccess(Object... note)
            {
                Log.v("Room marked as read - " + chatRoom.getRoomId());
            }

            @Override
            protected void onFailure(String errorString)
            {
                Log.e(errorString);
            }
        });
    }

    /**
     * Only a public room is handled: it is subscribed again and the text is sent once that
     * succeeds. A failure is logged and the text stays in the field.
     */
    private void reconnectAndSendText(final ChatMessageContent chatMessageTextContent) {
        if (chatRoom instanceof PublicChatRoom) {
            subscribeForRoom((PublicChatRoom) chatRoom, new SubscribeChatRoomListener() {
                @Override
                public void onSuccess() {
                    doSendText(chatMessageTextContent);
                }

                @Override
                public void onFailure(String errorString) {
                    Log.e(errorString);
                }
            });
        }
    }

    /**
     * On success the tooltip is hidden if it was showing and the field is cleared. On failure the
     * exception message is shown as a toast and the text is kept, so the user can send it again.
     */
    private void doSendText(final ChatMessageContent chatMessageTextContent)
    {
        chatRoom.sendMessage(chatMessageTextContent, new OperationVoidCallback() {
            @Override
            public void onSuccess() {
                if (tooltipView.getVisibility() == View.VISIBLE)
                {
                    hideToolTip();
                }
                input.clear();
            }

            @Override
            public void onFailure(Exception exception) {
                Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
