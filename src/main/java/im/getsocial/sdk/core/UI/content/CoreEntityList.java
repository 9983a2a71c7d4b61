/*
 * Shows the display names of users fetched from the server for one guid and one list type, and
 * reports a tapped entry to the listener. The list is fetched again on each resume, and optionally
 * when the list type is set. A successful fetch replaces both the entity list and the adapter, so
 * tap positions always index the same list the names came from.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SimpleStringAdapter;

import java.util.ArrayList;
import java.util.List;

public class CoreEntityList extends ContentView {
    public interface OnCoreEntitySelectedListener {
        void onCoreEntitySelected(CoreEntity coreEntity);

        void onCancel();
    }

    private final ListView listView;
    private String guid;
    private GetCoreEntityList.EntityListType listType;
    private OnCoreEntitySelectedListener onCoreEntitySelectedListener;
    /**
     * Starts empty and is replaced whole on each successful load. Item positions index this list.
     */
    private List<InternalUser> entities = new ArrayList<>();

    public CoreEntityList(Context context) {
        super(context);
        listView = new ListView(context);
        // Height 0 with weight 1 fills whatever vertical space the content view leaves.
        listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header or footer, so position equals the index into entities, in
                // the same order the names were built from.
                onCoreEntitySelectedListener.onCoreEntitySelected(entities.get(position));
            }
        });
        addStaticView(listView);
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * load reads guid and listType at call time, so setGuid must come before setListType(type,
     * true).
     */
    public void setListType(GetCoreEntityList.EntityListType listType, boolean load) {
        this.listType = listType;
        if (load) {
            load();
        }
    }

    public void setOnCoreEntitySelectedListener(OnCoreEntitySelectedListener onCoreEntitySelectedListener) {
        this.onCoreEntitySelectedListener = onCoreEntitySelectedListener;
    }

    @Override
    public void onResume() {
        // Each resume fetches the list again, so it follows changes on the server.
        load();
    }

    private void load() {
        // Loading stays on until either outcome turns it off.
        setLoading(true);
        GetCoreEntityList operation = new GetCoreEntityList();
        operation.guid = guid;
        operation.listType = listType;
        // The observer is built with true, so both outcomes run on the main thread, where the list
        // view may be touched.
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                entities = ((GetCoreEntityList) operation).entities;
                String[] names = new String[entities.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = entities.get(i).getDisplayName();
                }
                listView.setAdapter(new SimpleStringAdapter(getContext(), names));
                setLoading(false);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // On failure, the previous entities and adapter stay in place.
                Log.e("Could not load the " + listType + " list of " + guid);
                setLoading(false);
            }
        });
        OperationHandler.getInstance().execute(operation);
    }
}
