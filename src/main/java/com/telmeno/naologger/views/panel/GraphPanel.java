/*
 * Shows the map editor's graph buttons and graph-type text and sends button taps to a MapEditor.
 * Button visibility comes from the shared StateBean flags combined with NaoSettings, so refresh
 * must run after either of them changes; resetTools writes the starting flags and refreshes.
 * attach must run before refresh, because it looks up the views that refresh uses.
 */
package com.telmeno.naologger.views.panel;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.beacon.install.MapEditor;
import com.telmeno.naologger.views.NaoSettings;
import com.telmeno.naologger.views.StateBean;
import com.telmeno.d.presenter.MainController;

public class GraphPanel extends BasePanel<MainController.MainView2> {

    private TextView graphTypeText;
    private MapEditor controller;
    private ImageButton addButton;
    private ImageButton dragButton;
    private ImageButton deleteButton;
    private ImageButton validButton;

    public GraphPanel(MapEditor controller) {
        this.controller = controller;
        controller.setView(this);
    }

    @Override
    public void refresh() {

        // The pairing is add with toolsEnabled, drag with deleteEnabled, valid with mergeActive
        // and delete with connectEnabled, and every button also needs showEditor.
        setVisible(addButton, NaoSettings.getInstance().showEditor && StateBean.getInstance().toolsEnabled);
        setVisible(dragButton, NaoSettings.getInstance().showEditor && StateBean.getInstance().deleteEnabled);
        setVisible(validButton, NaoSettings.getInstance().showEditor && StateBean.getInstance().mergeActive);
        setVisible(deleteButton, NaoSettings.getInstance().showEditor && StateBean.getInstance().connectEnabled);
        // The graph type text depends only on showGraphType.
        setVisible(graphTypeText, NaoSettings.getInstance().showGraphType);
    }

    /**
     * Back to no selection and no pending edit (only add offered) but leaves showGraphType, so the
     * graph type text keeps its visibility.
     */
    public void resetTools() {
        StateBean.getInstance().toolsEnabled = true;
        StateBean.getInstance().mergeActive = false;
        StateBean.getInstance().deleteEnabled = false;
        StateBean.getInstance().connectEnabled = false;
        refresh();
    }

    public void reloadGraph() {
        view.hideLoading();
    }

    @Override
    public void attach(MainController.MainView2 view, Context context) {
        super.attach(view, context);

        addButton = (ImageButton) view.getRootView().findViewById(R.id.graph_add_button);
        validButton = (ImageButton) view.getRootView().findViewById(R.id.graph_valid_button);
        dragButton = (ImageButton) view.getRootView().findViewById(R.id.graph_drag_button);
        deleteButton = (ImageButton) view.getRootView().findViewById(R.id.graph_delete_button);
        graphTypeText = (TextView) view.getRootView().findViewById(R.id.map_graph_type_text);

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps go straight to the editor; the buttons themselves change only when refresh
                // runs again.
                controller.commitToolEdit();
            }
        });
        validButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.refresh();
            }
        });
        dragButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.startMergeAndRefresh();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.discardAndFinish();
            }
        });

        // Runs after the view lookups and listeners so that its refresh finds every button set.
        resetTools();
    }

    public void setGraphType(String type) {
        graphTypeText.setText(type);
        graphTypeText.setTextColor(Color.GRAY);
    }

    public void showSaving() {
        view.updateStatus("Saving", "please wait...",true, false);
    }


    public void finishGraph() {
        view.refreshState();
    }
}
