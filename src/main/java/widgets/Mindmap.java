/*
 * Lets a user build a mind map of editable text boxes on a canvas, link pairs of boxes with drawn
 * lines, and save the result as JSON in the local widgets table. onCreate finds the views,
 * rebuilds a saved map through readJson when the launching intent carries a json extra, and
 * attaches every listener; readJson creates boxes with boxCreator and fills unions, and dataToJson
 * writes the same format back on save. Each box is an EditText kept in tvList, with its view id,
 * its shape in the tag and its hex color in the content description; unions holds "idA_idB"
 * strings that the Drawing view turns into lines on every frame. Touch handlers share focusView,
 * connectView and the mode flags: in an owned map a double tap on a box shows the tools, a tool
 * button acts on focusView, and in connect or disconnect mode the next box touched completes the
 * action.
 */
package widgets;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valmevia.DDBB.SQLiteManager;
import com.valmevia.activities.ActivityReader;
import com.valmevia.application.ValmeviaApplication;
import com.valmevia.configuration.Configuration;
import com.valmevia.models.CurrentUser;
import com.valmevia.player.R;
import com.valmevia.synchro.SyncUpJsonGenerator;
import com.valmevia.synchro.SynchroInterface;
import com.valmevia.tools.ConnectionManager;
import com.valmevia.tools.Tools;
import com.valmevia.tools.l;
import com.valmevia.user_preferences.UserPreferences;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class Mindmap extends Activity implements SynchroInterface{
    Drawing drawing;
    Button btnSave;
    Button btnExit;
    EditText etTitle;
    ToggleButton tbUnion;
    ToggleButton tbPrivate;
    TextView tvPrivate;
    View container;
    View layout;
    float zoom = 0.2f;
    float prevZoom = 1;
    /**
     * Last touch position on the canvas, updated by the canvas touch listener on every event; a
     * long press on empty canvas places its new box 100 px left of and 50 px above this point.
     */
    int lastX = 0;
    int lastY = 0;
    /**
     * Next id for a box created by long press; boxCreator raises it above every loaded id, so ids
     * in tvList stay distinct, which the id-based lookups in delete, connect, disconnect and
     * onDraw depend on.
     */
    int tvId = 0;
    int downX = 0;
    int downY = 0;
    /**
     * Offset between a box's position and the raw finger position at ACTION_DOWN, added back on
     * each ACTION_MOVE so the point that was pressed stays under the finger.
     */
    int xMod;
    int yMod;
    long startTime;
    /**
     * Set once a drag has moved the box more than 25 px from where it was pressed; at ACTION_UP it
     * decides whether the box may take focus.
     */
    boolean onMove = false;
    /**
     * When true, the next ACTION_DOWN on a box links that box to connectView; disconnectionMode
     * works the same way but removes the link.
     */
    boolean connectionMode = false;
    boolean disconnectionMode = false;
    /**
     * Limits the double-tap hint to the first box created by long press in this activity instance.
     */
    boolean showTip = true;
    /**
     * Mirrors tbUnion: false lets onDraw curve links with enough horizontal and vertical gap, true
     * draws every link straight.
     */
    boolean unionType = false;
    /**
     * False until the map exists in the table; a complete load in onCreate or the first insert
     * sets it, and the save button uses it to choose insert or update.
     */
    boolean update = false;
    /**
     * Set by any save that has a title; on exit it decides whether the guid is handed back to
     * ActivityReader.
     */
    boolean saved = false;
    /**
     * True while a canvas touch has moved more than 30 px horizontally from its down point, so a
     * long press during a pan does not create a box.
     */
    boolean dragged = false;
    /**
     * Links as "idA_idB" strings of box view ids, e.g. "3_1"; a link made by touch stores the
     * touched box first and connectView second.
     */
    ArrayList<String> unions;
    /**
     * Every box on the canvas in creation order; dataToJson saves only what is in this list, and
     * onDraw finds link ends here by view id.
     */
    ArrayList<EditText> tvList;
    String item_identifier;
    /**
     * "1" or "0", written to the is_public column on every save; set by tbPrivate and by a loaded
     * map.
     */
    String is_public = "0";
    /**
     * "1" allows creating boxes, taps, double taps and saving; "0", read from a loaded map, hides
     * saving and the privacy toggle and turns off box creation and box tap gestures.
     */
    String isOwned = "1";
    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.0f;
    View title;
    View tools;

    //tools
    ImageView btnDelete;
    ImageView btnConnect;
    ImageView btnDisconnect;
    ImageView btnRectangle;
    ImageView btnRounded;
    ImageView btnCircle;
    ImageView btnOval;
    ImageView tvWhite;
    ImageView tvBlue;
    ImageView tvOrange;
    ImageView tvGreen;
    ImageView tvBlack;
    ImageView tvPurple;

    /**
     * Hint over the empty canvas; hidden once a map loads completely or the first box is created.
     */
    View press;
    /**
     * Hint pointing at the first new box; any touch on a box or a double tap hides it again.
     */
    View doubleTap;

    public float scalefactor;
    /**
     * x of the last ACTION_DOWN on the canvas, the origin for the 30 px drag test.
     */
    public float layoutX =0;

    /**
     * Box the tool buttons act on, set by ACTION_DOWN and long click on a box; null after a delete
     * until another box is touched.
     */
    View focusView;
    /**
     * Box picked when connect or disconnect mode was entered, the other end of the pending link.
     */
    View connectView;

    int screenHeight;
    int screenWidth;

    String getGuid;
    String getCreatedAt;

    //Attributes to save
    String user_guid;
    String package_guid;
    String data;
    String type;
    String created_at;
    String modified_at;
    /**
     * Row key in i2c_r_widgets: generated on the first save or taken from the loaded JSON, then
     * used for every later update and passed back on exit.
     */
    String guid;

    /**
     * Stroke shared by all links, configured once by Drawing.init and used by onDraw for each
     * path.
     */
    Paint paint;
    Path path;

    GestureDetector gestureDetector;

    /**
     * Keeps circle boxes from clipping long text: once a circle's text passes 20 characters its
     * height goes back to wrap content, so the box grows with the text instead of staying square.
     * It reads focusView, so it assumes the box being typed in is the last one touched.
     */
    private TextWatcher tw = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if(focusView.getTag().equals("circle")){
                if(s.length()>20){
                    l.i("es circle con mucho texto, redimensionamos height");
                    ViewGroup.LayoutParams params = focusView.getLayoutParams();
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    focusView.setLayoutParams(params);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Builds the screen, loads a map when the intent carries one, and attaches all listeners.
     * readJson must run after the views it fills are found and after tvList and unions exist,
     * since it adds boxes to both the canvas and tvList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so the title bar
        // is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        drawing = new Drawing(this);
        setContentView(R.layout.layout_mindmap);
        GestureListener gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(this, gestureListener);
        gestureDetector.setOnDoubleTapListener(gestureListener);
        mScaleDetector = new ScaleGestureDetector(getApplicationContext(),new ScaleListener());
        // Screen size in pixels bounds a box's width to a quarter of the screen, its height, and
        // how far a box may be dragged.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        container = findViewById(R.id.container);
        // The Drawing view is added to the canvas before any box, so the lines it paints sit
        // underneath the boxes.
        layout = (View)findViewById(R.id.canvas);
        ((RelativeLayout) layout).addView(drawing);

        title = findViewById(R.id.ll_title);
        title.bringToFront();
        etTitle = (EditText)findViewById(R.id.et_title);
        etTitle.setCursorVisible(false);
        etTitle.setSingleLine(true);
        tbUnion = (ToggleButton)findViewById(R.id.tb_union);
        tbPrivate = (ToggleButton)findViewById(R.id.tb_private);
        tvPrivate = (TextView)findViewById(R.id.tv_private);
        btnExit = (Button)findViewById(R.id.btn_salir);
        btnSave = (Button)findViewById(R.id.btn_guardar);
        tools = findViewById(R.id.ll_tools);


        //tools
        btnDelete =(ImageView)findViewById(R.id.iv_delete);
        btnConnect =(ImageView)findViewById(R.id.iv_connect);
        btnDisconnect =(ImageView)findViewById(R.id.iv_disconnect);
        btnRectangle =(ImageView)findViewById(R.id.iv_rect);
        btnRounded =(ImageView)findViewById(R.id.iv_rounded);
        btnCircle =(ImageView)findViewById(R.id.iv_circle);
        btnOval =(ImageView)findViewById(R.id.iv_oval);
        tvWhite =(ImageView)findViewById(R.id.iv_white);
        tvBlue =(ImageView)findViewById(R.id.iv_blue);
        tvOrange =(ImageView)findViewById(R.id.iv_orange);
        tvGreen =(ImageView)findViewById(R.id.iv_green);
        tvBlack =(ImageView)findViewById(R.id.iv_black);
        tvPurple =(ImageView)findViewById(R.id.iv_purple);

        press =findViewById(R.id.rl_press);
        doubleTap =findViewById(R.id.rl_double_tap);

        tvList = new ArrayList<EditText>();
        unions = new ArrayList<String>();

        // Caps the text of each long-press box at 200 characters; boxes built from JSON by
        // boxCreator get no such filter.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(200);


        // Without an itemId extra, item_identifier stays null for a new map; a loaded map later
        // overwrites it from its JSON.
        try{
            item_identifier = getIntent().getExtras().getString("itemId");
            l.i("mindmap item_identifier: "+item_identifier);
        }catch (Exception e){
            l.e("Exception getting item_identifier: "+e);
            e.printStackTrace();
        }

        //parse incoming json
        try{
            // Getting past readJson is what marks the map as existing: a non-owned map loses its
            // save button, title editing and privacy toggle, and update turns later saves into
            // updates; any exception, from a missing extra to bad JSON or a non-integer position,
            // skips these lines.
            String json = getIntent().getExtras().getString("json");
            l.i("json en mindmap: "+json);
            readJson(json);
            if(isOwned.equals("0")){
                btnSave.setVisibility(View.GONE);
                etTitle.setEnabled(false);
                tvPrivate.setVisibility(View.GONE);
                tbPrivate.setVisibility(View.GONE);
            }
            update = true;
            press.setVisibility(View.INVISIBLE);
        }catch (Exception e){
            l.e("Exception getting json in intent: "+e);
            e.printStackTrace();
        }


        // Touches outside the canvas only feed the scale detector, whose listener changes nothing;
        // returning true consumes them.
        container.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                mScaleDetector.onTouchEvent(arg1);
                return true;
            }
        });

        //create panel of Textviews
        layout.setOnLongClickListener(new View.OnLongClickListener(){
            // A long press on empty canvas adds a rectangle box at the last touch point, but only
            // in an owned map and only when the press was not part of a horizontal drag.
            @Override
            public boolean onLongClick(View arg0) {
                //create new view
                if(isOwned.equals("1")){
                    if(!dragged){
                        //create new tv
                        if(press.getVisibility() == View.VISIBLE){
                            press.setVisibility(View.INVISIBLE);
                        }
                        //create edittext
                        EditText tv = new EditText(Mindmap.this);
                        tv.setText("");
                        // The id, the tag "" meaning rectangle, and the content description
                        // holding the hex color are the values dataToJson saves alongside position
                        // and text, and the tool buttons read tag and color back, so every box
                        // needs all three.
                        tv.setId(tvId);
                        tv.setTag("");

                        //styles
                        tv.setContentDescription("#6ecff5");
                        tv.setBackgroundColor(Color.parseColor("#6ecff5"));
                        tv.setTextColor(Color.BLACK);

                        tv.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
                        tv.setMinHeight(100);
                        tv.setMinWidth(200);
                        tv.setMaxWidth(screenWidth/4);
                        tv.setMaxHeight(screenHeight - 100);
                        tv.setPadding(20, 0, 20, 0);
                        // These offsets centre a box of the minimum 200 by 100 size on the press
                        // point: a press at (400, 300) puts its corner at (300, 250).
                        tv.setX(lastX-100);
                        tv.setY(lastY-50);

                        tv.setGravity(Gravity.CENTER);
                        tv.setCursorVisible(false);
                        tv.setTextSize(20);
                        tv.setFilters(FilterArray);

                        tv.setOnLongClickListener(new LongClick());
                        tv.setOnTouchListener(new touchListener());
                        tv.addTextChangedListener(tw);

                        ((RelativeLayout) layout).addView(tv);

                        tvId++;
                        tvList.add(tv);
                        // The new box has not been laid out yet, so its width reads 0 and the hint
                        // lands at the box's left edge, 70 px below its top.
                        if(showTip){
                            doubleTap.setX(tv.getX() + tv.getWidth());
                            doubleTap.setY(tv.getY() + 70);
                            doubleTap.setVisibility(View.VISIBLE);
                            doubleTap.bringToFront();
                        }
                        showTip = false;


                    }
                }
                return false;
            }
        });

        //handle touch on drawing layout
        layout.setOnTouchListener(new View.OnTouchListener() {
            // Every canvas touch hides the keyboard, the tools and the delete icon, then records
            // its position; returning false leaves the event unconsumed so the long-click listener
            // still sees the press.
            public boolean onTouch(View v, MotionEvent event) {
                mScaleDetector.onTouchEvent(event);
                InputMethodManager imm = (InputMethodManager) Mindmap.this.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
                tools.setVisibility(View.INVISIBLE);
                btnDelete.setVisibility(View.INVISIBLE);
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    layoutX = (int)event.getX();
                }

                if(event.getAction() == MotionEvent.ACTION_MOVE){
                    // Only horizontal movement counts: a down at x 100 and a move to 135 gives 35
                    // > 30 and sets dragged, while purely vertical moves leave it false.
                    if( (layoutX-event.getX()>30) || (event.getX()-layoutX>30)){
                        dragged = true;
                    }
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    dragged = false;
                }

                lastX = (int)event.getX();
                lastY = (int)event.getY();

                return false;
            }
        });

        //exit mindmap
        btnExit.setOnClickListener(new View.OnClickListener() {

            // Leaving tells ActivityReader it is returning from the mind map and, after a save in
            // this session, which map guid was saved.
            @Override
            public void onClick(View arg0) {
                ActivityReader.ComeFromWidget = "mindmap";
                if(saved){
                    ActivityReader.MindmapGuid = guid;
                }
                finish();
            }
        });

        etTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                // The title cursor is shown only while the title has focus.
                if(arg1){
                    l.i("title has focus");
                    etTitle.setCursorVisible(true);
                }else{
                    etTitle.setCursorVisible(false);
                    l.i("title lose focus");
                }

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {

            // Saving needs a non-empty title. The first save inserts a new row with a fresh "A-"
            // guid and turns update on, so later saves in this session update that same row; both
            // paths clear synced_at and start an upload when a connection is available, with this
            // activity receiving the sync callbacks.
            @Override
            public void onClick(View arg0) {
                l.i("title: "+etTitle.getText().toString());
                if(!etTitle.getText().toString().equals("")){
                    l.i("data json: "+dataToJson());
                    saved = true;
                    if(!update){
                        l.i("--- CREATE MINDMAP");
                        user_guid = CurrentUser.guid;
                        package_guid = Configuration.guidPackage;
                        data = dataToJson();
                        type="mindmap";
                        created_at = Tools.getFormattedDate();
                        modified_at = Tools.getFormattedDate();
                        // The guid is kept in the field because the update branch and the exit
                        // button both read it.
                        guid = "A-"+UUID.randomUUID().toString();

                        ContentValues values = new ContentValues();
                        values.put("user_guid", user_guid);
                        values.put("item_identifier", item_identifier);
                        values.put("package_guid", Tools.deleteQuotes(package_guid));
                        values.put("data", data);
                        values.put("type", type);
                        values.put("is_public", is_public);
                        values.put("date_created", created_at);
                        values.put("created_at", created_at);
                        values.put("modified_at", modified_at);
                        values.put("synced_at", "");
                        values.put("guid", guid);

                        SQLiteManager.getInstance().createRecord("i2c_r_widgets", values);
                        if(ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable()){
                            SyncUpJsonGenerator.getInstance().syncUp(Mindmap.this);
                        }
                        Tools.showToast(ValmeviaApplication.getAppContext(), "Guardado con éxito");
                        update = true;
                    }else{
                        l.i("--- UPDATE MINDMAP");
                        data = dataToJson();
                        modified_at = Tools.getFormattedDate();
                        l.i("guid: "+guid);

                        ContentValues values = new ContentValues();
                        values.put("data", data);
                        values.put("is_public", is_public);
                        values.put("modified_at", modified_at);
                        values.put("synced_at", "");

                        // An update changes only data, visibility and modification time; the row
                        // is matched by guid after Tools.addCuotesAtStartAndEnd wraps it in
                        // quotes.
                        SQLiteManager.getInstance().updateRecord("i2c_r_widgets", "guid", Tools.addCuotesAtStartAndEnd(guid), values);
                        if(ConnectionManager.getSingleton(ValmeviaApplication.getAppContext()).isConnectionAvailable()){
                            SyncUpJsonGenerator.getInstance().syncUp(Mindmap.this);
                        }
                        Tools.showToast(ValmeviaApplication.getAppContext(), "Guardado con éxito");
                    }
                }else{
                    Tools.showToast(ValmeviaApplication.getAppContext(), "Debes añadir un titulo");
                }
            }
        });

        tbPrivate.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Checked writes "1" to is_public and unchecked writes "0"; the value reaches the
                // table only on the next save.
                if(arg1){
                    is_public = "1";
                }else{
                    is_public = "0";
                }
            }
        });

        tbUnion.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // The change shows on the next frame, because Drawing redraws continuously.
                unionType = arg1;
            }
        });

        //tools listeners
        btnDelete.setOnClickListener(new View.OnClickListener() {

            // Removes focusView from tvList by id and from the canvas, then hides the tools.
            // Failures are logged and the tools are still hidden. Links naming the removed id stay
            // in unions; onDraw skips them because that id is no longer in tvList.
            @Override
            public void onClick(View arg0) {
                //delete focusView
                //search and delete selected box
                try{
                    // Ids in tvList are distinct, so at most one entry matches.
                    for (int i = 0; i < tvList.size(); i++) {
                        if(tvList.get(i).getId() == focusView.getId()){
                            tvList.remove(i);
                        }
                    }
                    //delete tv
                    ((RelativeLayout) layout).removeView(focusView);
                    focusView = null;
                }catch(Exception e){
                    Log.e("draw", "exception delete "+e);
                    e.printStackTrace();
                }
                if(tools.getVisibility() == View.VISIBLE){
                    tools.setVisibility(View.INVISIBLE);
                }
                if(btnDelete.getVisibility() == View.VISIBLE){
                    btnDelete.setVisibility(View.INVISIBLE);
                }
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Enters connect mode with focusView as the first end; the grey canvas marks the
                // mode until the next touch on a box in touchListener completes the link and
                // restores white.
                connectionMode = true;
                connectView = focusView;
                tools.setVisibility(View.INVISIBLE);
                btnDelete.setVisibility(View.INVISIBLE);
                layout.setBackgroundColor(Color.LTGRAY);
            }
        });

        btnDisconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Same as connect mode, but the next box touched has its link with connectView
                // removed instead.
                disconnectionMode = true;
                connectView = focusView;
                tools.setVisibility(View.INVISIBLE);
                btnDelete.setVisibility(View.INVISIBLE);
                layout.setBackgroundColor(Color.LTGRAY);
            }
        });

        btnRectangle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Shape buttons redraw focusView in its stored color: GradientDrawable shape 0 is
                // a rectangle and 1 an oval, and the last argument is the corner radius. The tag
                // records the shape so color changes, saves and reloads can redraw it.
                customView(focusView,Color.parseColor(focusView.getContentDescription().toString()), 0, 0);
                ViewGroup.LayoutParams params = focusView.getLayoutParams();
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                focusView.setLayoutParams(params);
                focusView.setTag("");
                l.i("length text: "+((EditText)focusView).getText().toString().length());
            }
        });

        btnRounded.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                customView(focusView,Color.parseColor(focusView.getContentDescription().toString()), 0, 10);
                ViewGroup.LayoutParams params = focusView.getLayoutParams();
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                focusView.setLayoutParams(params);
                focusView.setTag("rounded");
                l.i("length text: "+((EditText)focusView).getText().toString().length());
            }
        });

        btnCircle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A circle is an oval drawn in a square box: width wraps first, then height is set
                // to the box's current laid-out width.
                customView(focusView,Color.parseColor(focusView.getContentDescription().toString()), 1, 1);
                ViewGroup.LayoutParams params = focusView.getLayoutParams();
                params.width= LinearLayout.LayoutParams.WRAP_CONTENT;
                focusView.setLayoutParams(params);
                params.height = focusView.getWidth();
                focusView.setLayoutParams(params);
                focusView.setTag("circle");
                focusView.setPadding(20, 50, 20, 50);
                l.i("length text: "+((EditText)focusView).getText().toString().length());
            }
        });

        btnOval.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // An oval keeps both dimensions wrapping, so its shape follows the text's aspect
                // rather than being square.
                customView(focusView,Color.parseColor(focusView.getContentDescription().toString()), 1, 6);
                ViewGroup.LayoutParams params = focusView.getLayoutParams();
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                focusView.setLayoutParams(params);
                focusView.setTag("oval");
                focusView.setPadding(20, 30, 20, 20);
                l.i("length text: "+((EditText)focusView).getText().toString().length());
            }
        });

        tvWhite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Color buttons redraw focusView in its current shape, read from the tag, before
                // storing the new hex, which is the value dataToJson saves as background.
                setShape(focusView.getTag().toString(), focusView, "#dddddd");
                focusView.setContentDescription("#dddddd");

            }
        });

        tvBlue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setShape(focusView.getTag().toString(), focusView, "#6ecff5");
                focusView.setContentDescription("#6ecff5");

            }
        });

        tvOrange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setShape(focusView.getTag().toString(), focusView, "#f05940");
                focusView.setContentDescription("#f05940");

            }
        });

        tvGreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setShape(focusView.getTag().toString(), focusView, "#a1cf64");
                focusView.setContentDescription("#a1cf64");

            }
        });

        tvBlack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setShape(focusView.getTag().toString(), focusView, "#5c6166");
                focusView.setContentDescription("#5c6166");

            }
        });

        tvPurple.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setShape(focusView.getTag().toString(), focusView, "#564f8a");
                focusView.setContentDescription("#564f8a");
            }
        });
    }

    /**
     * draw rounded tv
     * @param v
     * @param c
     * @param setShape
     * @param radius
     */
    public static void customView(View v,int c,int setShape,int radius){
        // A new GradientDrawable per call replaces the whole background, so any earlier shape or
        // color is discarded; radius is applied to all eight corner values.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(setShape);
        shape.setCornerRadii(new float[] { radius, radius, radius,
                radius,radius, radius, radius, radius });
        shape.setColor(c);

        v.setBackgroundDrawable(shape);
    }

    /**
     * parse incoming json and build the mindmap
     * @param json
     */
    public void readJson(String json){

        // Expects an object with is_owned, guid, created_at, is_public, item_identifier and a data
        // string that itself holds JSON with conn, boxs and title. Links are read before boxes;
        // they stay plain strings until onDraw looks the ids up, so that order does no harm.
        try {
            JSONObject response = new JSONObject(json);
            l.i("JSON: "+response.toString());

            isOwned = response.getString("is_owned");
            String data = response.getString("data");
            JSONObject dataObj = new JSONObject(data);
            //get unions
            JSONObject conn = dataObj.getJSONObject("conn");
            JSONArray connNames = conn.names();
            l.i("connections length: "+conn.length());
            // names() returns null for an empty JSON object, so the loop only runs when there is
            // at least one link.
            if(conn.length()>0){
                for(int i=0;i<connNames.length();i++){
                    l.i("connNames: "+connNames.get(i).toString());
                    JSONObject path = conn.getJSONObject(connNames.get(i).toString());
                    // Link ends are box keys such as "b3"; dropping the first character gives the
                    // view id, so ends "b3" and "b1" are stored as "3_1".
                    String id1 = path.getString("c1");
                    id1 = id1.substring(1);//get rid of b at start
                    String id2 = path.getString("c2");
                    id2 = id2.substring(1);//get rid of b at start
                    unions.add(id1+"_"+id2);
                }
            }

            //get boxes
            JSONObject boxes = dataObj.getJSONObject("boxs");
            JSONArray boxesName = boxes.names();
            for(int i=0;i<boxesName.length();i++){
                JSONObject settings = boxes.getJSONObject(boxesName.get(i).toString());
                // top and left must be integer strings for parseInt; a box key such as "b7"
                // becomes view id 7 for boxCreator.
                int y0 = Integer.parseInt(settings.getString("top"));
                int x0 = Integer.parseInt(settings.getString("left"));
                String text = settings.getString("text");
                String type = settings.getString("type");
                String color = settings.getString("background");
                // An empty background falls back to the same color a long-press box starts with.
                if(color.equals("")){
                    color = "#6ecff5";
                }
                Log.i("draw", "color: "+color);
                boxCreator(x0, y0, Integer.parseInt(boxesName.get(i).toString().substring(1)), text, color, type);
            }
            //get data
            String title = dataObj.getString("title");
            etTitle.setText(title);

            // These map fields are read after all boxes, so a failure in the boxes leaves guid and
            // the other fields unset.
            getGuid = response.getString("guid");
            guid = getGuid;//save guid for next interations
            getCreatedAt = response.getString("created_at");
            isOwned = response.getString("is_owned");
            is_public = response.getString("is_public");
            item_identifier = response.getString("item_identifier");

        } catch (JSONException e) {
            l.e("Exception parsing json: "+e);
            e.printStackTrace();
            // onCreate then leaves update off, so a save creates the map instead of updating no guid
            throw new IllegalArgumentException(e);
        }
    }

    /******************************************************************************
     * create json
     */
    public String dataToJson(){
        // Writes the data format readJson reads: boxes keyed "b" plus id with position, text,
        // shape tag and color, links keyed by their index in unions, plus the title. Returns null
        // if building fails. Example: unions ["3_1"] becomes conn
        // {"0":{"path":"path0","c1":"b3","c2":"b1"}}.
        String json = null;
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_private", "1");
            jsonObject.put("title", etTitle.getText());
            //1.create boxes
            JSONObject boxs = new JSONObject();
            for(int i=0; i<tvList.size(); i++){
                JSONObject box = new JSONObject();
                // Position is the view's current x and y as floats, so it reflects any drags made
                // before the save.
                box.put("top", tvList.get(i).getY());
                box.put("left", tvList.get(i).getX());
                box.put("text", tvList.get(i).getText());
                box.put("type", tvList.get(i).getTag());
                box.put("background", tvList.get(i).getContentDescription());
                boxs.put("b"+String.valueOf(tvList.get(i).getId()), box);
            }
            jsonObject.put("boxs", boxs);

            //2.create unions
            JSONObject conn = new JSONObject();
            for(int i = 0; i < unions.size(); i++){
                JSONObject idConn = new JSONObject(); //create new path for each connection
                String[] ids = unions.get(i).split("_");
                idConn.put("path", "path"+i);
                idConn.put("c1", "b"+ids[0]); //append b to get list of ids correctly joined
                idConn.put("c2", "b"+ids[1]);
                conn.put(String.valueOf(i),idConn);
            }
            jsonObject.put("conn", conn);

            json = jsonObject.toString();

        }catch(Exception e){
            l.e("Exception when create data json: "+e);
            e.printStackTrace();
        }
        return json;
    }

    /**
     * create tv based on json
     * @param x0
     * @param y0
     * @param id
     * @param text
     * @param color
     * @param type
     */
    public void boxCreator(int x0, int y0, int id, String text, String color, String type){
        // Builds a box from saved values with the same size limits and touch and long-click
        // listeners as a long-press box, but without the length filter or the circle text watcher.
        EditText tv = new EditText(this);
        tv.setText("");
        tv.setId(id);
        tv.setX(x0);
        tv.setY(y0);
        tv.setGravity(Gravity.CENTER);
        tv.setCursorVisible(false);
        tv.setTag(type);
        tv.setContentDescription(color);

        tv.setTextSize(20);
        tv.setText(text);
        tv.setMinHeight(100);
        tv.setMinWidth(200);
        tv.setMaxWidth(screenWidth/4);
        tv.setMaxHeight(screenHeight - 100);
        tv.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));

        // setShape sets its own padding for the four known types, so this padding only remains for
        // any other type value.
        if(tv.getText().length()>20){
            tv.setPadding(20, 40, 20, 20);
        }else{
            tv.setPadding(20, 0, 20, 0);
        }

        setShape(type, tv, color);

        tv.setOnLongClickListener(new LongClick());
        tv.setOnTouchListener(new touchListener());

        ((RelativeLayout) layout).addView(tv);

        // tvId stays above every saved id, so a new box never takes the id of a saved one.
        tvId = Math.max(tvId, id + 1);
        tvList.add(tv);
    }

    /**
     * set shape
     * @param type
     * @param v
     * @param color
     */
    public void setShape(String type, View v, String color){
        // Redraws v for a shape type: "rounded", "oval", "circle" or "" for a rectangle, each with
        // its own padding and layout size; any other type leaves the view unchanged. The color
        // must be a string Color.parseColor accepts, such as "#6ecff5".
        if(type.equals("rounded")){
            l.i("type rounded");
            Mindmap.customView(v,Color.parseColor(color), 0, 10);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
            v.setPadding(20, 30, 20, 20);
        }else if(type.equals("oval")){
            l.i("type oval");
            Mindmap.customView(v,Color.parseColor(color), 1, 6);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
            v.setPadding(20, 30, 20, 20);
        }else if(type.equals("circle")){
            l.i("type circle");
            Mindmap.customView(v,Color.parseColor(color), 1, 1);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
            // A box built from a saved map has not been laid out yet, so its width is measured
            v.measure(0, 0);
            // Height copies the measured width so the oval is drawn as a circle.
            params.height = v.getMeasuredWidth();
            v.setLayoutParams(params);
            v.setPadding(20, 50, 20, 50);
        }
        if(type.equals("")){
            l.i("type rectangle");
            Mindmap.customView(v,Color.parseColor(color), 0, 0);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
            v.setPadding(20, 30, 20, 20);
        }
    }

    /**
     * calculate and organize new size of circle
     * @param v
     */
    public void recalculateCircleSize(View v){
        // Squares the view to its larger laid-out side: 300 wide by 200 high gets height 300, 200
        // by 300 gets width 300, and equal sides both go back to wrap content. It reads getWidth
        // and getHeight, so it needs a view that has already been laid out.
        ViewGroup.LayoutParams params = v.getLayoutParams();

        int width = v.getWidth();
        int height = v.getHeight();
        if(width > height ){
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
            params.height = width;
            v.setLayoutParams(params);
        }else if(width < height){
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
            params.width = height;
            v.setLayoutParams(params);
        }else if(width == height){
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);
        }

    }

    /**
     * Handles every touch on a box: selection and any pending connect or disconnect on down,
     * dragging on move, and focusability on up, then hands owned maps' events to the gesture
     * detector for tap and double tap. Dragging works in maps that are not owned as well.
     */
    private class touchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            boolean ret = true;
            doubleTap.setVisibility(View.INVISIBLE);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((EditText)arg0).setCursorVisible(true);
                onMove = false;
                // Whatever box is pressed becomes the target for the tool buttons and is drawn
                // above the others.
                focusView = arg0;
                focusView.bringToFront();
                // The link is stored as touched id then connectView id, e.g. "5_2"; touching the
                // same box just leaves the mode. Returning here skips drag setup and the gesture
                // detector for this touch.
                if(connectionMode){
                    ((EditText)arg0).setCursorVisible(false);
                    if(focusView.getId()!=connectView.getId()){
                        Log.i("draw", "connect views: "+focusView.getId()+" - "+connectView.getId());
                        unions.add(focusView.getId()+"_"+connectView.getId());
                    }
                    InputMethodManager imm = (InputMethodManager) Mindmap.this.getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
                    connectionMode = false;
                    layout.setBackgroundColor(Color.WHITE);
                    return ret;
                }else if(disconnectionMode){
                    //search focusView - connectView
                    ((EditText)arg0).setCursorVisible(false);
                    Log.i("draw", "disconnect views: "+focusView.getId()+" - "+connectView.getId());
                    int max = unions.size();
                    // Both orders are checked, so a link stored as "2_5" is removed whichever of
                    // its boxes was picked first. The loop bound is the size before any removal,
                    // and an exception at one index is caught and the scan goes on.
                    for(int i=0;i<max;i++){
                        try{
                            if(unions.get(i).equals(focusView.getId()+"_"+connectView.getId()) ||
                                    unions.get(i).equals(connectView.getId()+"_"+focusView.getId())){
                                unions.remove(i);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    InputMethodManager imm = (InputMethodManager) Mindmap.this.getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
                    disconnectionMode = false;
                    layout.setBackgroundColor(Color.WHITE);
                    return ret;
                }
                Log.i("draw", "id: "+arg0.getId());
                // Example: a box at x 100 pressed at raw x 150 gives xMod -50; moving the finger
                // to raw x 200 places the box at 150.
                xMod = (int)(arg0.getX() - event.getRawX());
                yMod = (int)(arg0.getY() - event.getRawY());
                downX = (int)arg0.getX();
                downY = (int)arg0.getY();
            }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                final int x_cord = (int) event.getRawX();
                final int y_cord = (int) event.getRawY();
                // The 25 px test compares the box's current position with its position at the down
                // event.
                if(Math.abs(arg0.getX() - downX) > 25 || Math.abs(arg0.getY()- downY) > 25 ){
                    onMove = true;
                }

                if(onMove){
                    ((EditText)arg0).setCursorVisible(false);
                    if(tools.getVisibility() == View.VISIBLE){
                        tools.setVisibility(View.INVISIBLE);
                    }
                    if(btnDelete.getVisibility() == View.VISIBLE){
                        btnDelete.setVisibility(View.INVISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager) Mindmap.this.getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                }

                int x = x_cord;
                int y = y_cord;

                // Raw coordinates are first capped at the screen size, then the box is kept inside
                // the screen width and the canvas height.
                if(x >screenWidth){
                    x=screenWidth;
                }
                if(y>screenHeight){
                    y=screenHeight;
                }

                arg0.setX(xMod+x);
                arg0.setY(yMod+y);

                if(arg0.getX()+arg0.getWidth() > screenWidth){
                    arg0.setX(screenWidth-arg0.getWidth());
                }
                if(arg0.getX() < 0){
                    arg0.setX(0);
                }
                if(arg0.getY()+arg0.getHeight() > layout.getHeight()){
                    arg0.setY(layout.getHeight()-arg0.getHeight());
                }
                if(arg0.getY() < 0){
                    arg0.setY(0);
                }
            }else if(event.getAction() == MotionEvent.ACTION_UP){

                Log.i("draw", "onMove "+onMove);
                startTime = System.currentTimeMillis();
                // A dragged box is made unfocusable so the drag does not end in editing; a tap
                // restores focusability so the single-tap handler can focus it.
                if(onMove){
                    focusView.setFocusableInTouchMode(false);
                    focusView.setFocusable(false);

                }else{
                    focusView.setFocusableInTouchMode(true);
                    focusView.setFocusable(true);
                }
            }
            // Maps that are not owned consume the event without gestures, so a tap there never
            // shows the tools or the keyboard.
            if(isOwned.equals("0")){
                ret = true;
            }else{
                ret = gestureDetector.onTouchEvent(event);
            }
            return ret;
        }
    }

    /**
     * Turns taps on the touched box into actions: a confirmed single tap focuses focusView and
     * opens the keyboard, and a double tap shows the tools and delete icon beside it.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            focusView.requestFocus();
            InputMethodManager keyboard = (InputMethodManager)Mindmap.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(focusView, 0);
            l.i("single tap confirmed");
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is needed for the detector to go on reporting single and
            // double taps for this gesture.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            l.i("double tap");
            doubleTap.setVisibility(View.INVISIBLE);
            InputMethodManager imm = (InputMethodManager) Mindmap.this.getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            // Tools go 10 px right of the box and 50 px above its top, with the delete icon
            // centred on the box's top-left corner; if the tools would overflow, they are pulled
            // up to the canvas bottom or moved to the box's left, with delete moving to the
            // top-right corner.
            tools.setX(focusView.getX()+focusView.getWidth()+10);
            tools.setY(focusView.getY()-50);
            btnDelete.setX(focusView.getX()-(btnDelete.getWidth()/2));
            btnDelete.setY(focusView.getY()-(btnDelete.getHeight()/2));
            btnDelete.bringToFront();
            if((tools.getY() + tools.getHeight()) > layout.getHeight()){
                tools.setY(layout.getHeight()-tools.getHeight());
            }
            if((tools.getX() + tools.getWidth()) > layout.getWidth()){
                tools.setX(focusView.getX()-tools.getWidth()-10);
                btnDelete.setX((focusView.getX()+focusView.getWidth())-(btnDelete.getWidth()/2));
            }
            // The entry animation plays only when the tools were hidden, and slides in from the
            // side of the canvas they appear on.
            if(tools.getVisibility() == View.INVISIBLE){
                if(tools.getX() > (layout.getWidth()/2)){
                    Animation animation = AnimationUtils.loadAnimation(Mindmap.this, R.anim.show_tools_right);
                    tools.startAnimation(animation);
                }else{
                    Animation animation = AnimationUtils.loadAnimation(Mindmap.this, R.anim.show_tools_left);
                    tools.startAnimation(animation);
                }

            }
            focusView.setFocusableInTouchMode(false);
            focusView.setEnabled(false);
            if(tools.getVisibility() == View.INVISIBLE){
                tools.setVisibility(View.VISIBLE);
            }
            if(btnDelete.getVisibility() == View.INVISIBLE){
                btnDelete.setVisibility(View.VISIBLE);
            }
            focusView.setEnabled(true);
            tools.bringToFront();
            return true;
        }
    }

    /**
     * onLongClick of textViews - select tv
     */
    private class LongClick implements View.OnLongClickListener{

        /**
         * Selects the pressed box as focusView and consumes the long press.
         */
        @Override
        public boolean onLongClick(View arg0) {
            Log.i("draw", "tv longclick");
            focusView = arg0;

            return true;
        }
    }

    /**
     * add a straight line view between two nodes
     * @param id1
     * @param id2
     */
    public void connectViews(int id1, int id2){

        // Adds a 3 px black horizontal bar from the right edge of the left box to the left edge of
        // the right box, at node1's vertical centre, tagged "id1_id2". Example: node1 at x 100 and
        // 200 wide with node2 at x 500 gives a bar 200 px wide starting at x 300. Both ids must be
        // views in this activity.
        EditText node1 = (EditText)findViewById(id1);
        int[] loc1 = new int[2];
        node1.getLocationInWindow(loc1);
        Log.i("draw", "node1: "+node1.getId());

        EditText node2 = (EditText)findViewById(id2);
        int[] loc2 = new int[2];
        node2.getLocationInWindow(loc2);
        Log.i("draw", "node2: "+node2.getId());

        View v = new View(getApplication());
        if(node2.getX()<node1.getX()){
            Log.i("draw", "de derecha a izquierda");
            v.setLayoutParams(new ViewGroup.LayoutParams((int)(node1.getX())-(int)node2.getX()-node2.getWidth(), 3));
            v.setTranslationY(node1.getY()+(node1.getHeight()/2));
            v.setTranslationX(node2.getX()+node2.getWidth());

        }else{
            Log.i("draw", "de izquierda a derecha");
            v.setLayoutParams(new ViewGroup.LayoutParams((int)node2.getX()-(int)node1.getX()-node1.getWidth(), 3));
            v.setTranslationY(node1.getY()+(node1.getHeight()/2));
            v.setTranslationX(node1.getX()+node1.getWidth());
        }
        Log.i("draw", "width line: "+(int)node2.getX()+" - "+(int)node1.getX()+" - "+node1.getWidth());
        v.setBackgroundColor(Color.BLACK);
        v.setTag(id1+"_"+id2);
        ((RelativeLayout) layout).addView(v);
        connectionMode = false;
    }

    /**
     * Full-canvas view that paints every link in unions as a line between the centres of its two
     * boxes.
     */
    public class Drawing extends View{
        public Drawing(Context context){
            super(context);
            init();
        }
        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            // Calling invalidate from onDraw schedules the next frame, so lines follow boxes while
            // they are dragged without any other trigger.
            invalidate();
            int size = unions.size();
            for(int i = 0; i< size; i++){
                //get ids from array of unions
                String[] auxId = unions.get(i).split("_");
                // -1 marks an end not found yet; the scan over tvList stops as soon as both
                // centres are known.
                float start_x = -1, start_y = -1, end_x = -1, end_y = -1;
                int id1 = Integer.parseInt(auxId[0]);
                int id2 = Integer.parseInt(auxId[1]);

                int sizeList = tvList.size();

                for (int j = 0; j < sizeList; j++) {
                    int id = tvList.get(j).getId();

                    if (id == id1) {
                        EditText tv1 = tvList.get(j);
                        start_x = tv1.getX() + (tv1.getWidth() / 2);
                        start_y = tv1.getY() + (tv1.getHeight() / 2);
                    }
                    if (id == id2) {
                        EditText tv2 = tvList.get(j);
                        end_x = tv2.getX() + (tv2.getWidth() / 2);
                        end_y = tv2.getY() + (tv2.getHeight() / 2);
                    }
                    if (start_x != -1 && end_x != -1) {
                        break;
                    }
                }

                // A link whose box is missing from tvList has an end still at -1 and is not drawn.
                if(start_x != -1 && end_x != -1){
                    path = new Path();
                    path.moveTo(start_x, start_y);
                    float minVal = 20; //below this offset the line is drawn straight
                    // The link curves only when both the horizontal and vertical gaps are at least
                    // 20 px: centres (100,100) and (300,400) curve, while (100,100) and (110,400)
                    // stay straight.
                    if(         unionType==false &&
                            !(Math.abs(start_x-end_x)<minVal) &&
                            !(Math.abs(start_y-end_y)<minVal)){
                        float cp1x = start_x;
                        float cp1y = end_y;
                        float cp2x = end_x;
                        float cp2y = start_y;
                        if(start_y>end_y){
                            cp1y = cp1y-(start_y-end_y)/4;
                            cp2y = cp2y+(start_y-end_y)/4;
                        }else{
                            cp1y = cp1y+(end_y-start_y)/4;
                            cp2y = cp2y-(end_y-start_y)/4;
                        }
                        if(start_x>end_x){
                            cp1x = cp1x-(start_x-end_x)/4;
                            cp2x = cp2x+(start_x-end_x)/4;
                        }else{
                            cp1x = cp1x+(start_x-end_x)/4;
                            cp2x = cp2x-(start_x-end_x)/4;
                        }
                        // Control points (start_x, end_y) and (end_x, start_y) make the curve
                        // leave the first box and reach the second vertically, bending across the
                        // gap between them.
                        path.cubicTo(start_x, end_y, end_x, start_y, end_x, end_y);
                    }else{
                        // A quadratic whose control point is its own start point traces a straight
                        // segment.
                        path.quadTo(start_x, start_y, end_x, end_y);
                    }
                    canvas.drawPath(path, paint);
                    invalidate();
                }
            }
        }
        private void init(){
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(3);
        }
    }

    /**
     * Consumes scale events without changing anything on screen.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }

    float totalX = 0;
    float totalY = 0;

    /**
     * scale logic
     * @param scaleX
     * @param scaleY
     * @param pivot
     */
    public void zoomController(Float scaleX, Float scaleY, PointF pivot){
        // Adds each call's values to running totals, and a total of 70 means scale 1: totals of 35
        // give half size, around the given pivot.
        totalX = totalX + scaleX;
        totalY = totalY + scaleY;

        layout.setScaleX(totalX/70);
        layout.setScaleY(totalY/70);
        layout.setPivotX(pivot.x);
        layout.setPivotY(pivot.y);
    }


    @SuppressWarnings("unused")
    int previousSPan = 0;

    @Override
    public void syncDownFinished() {

    }

    @Override
    public void syncUpFinished() {
        // After an upload started by a save finishes, the user's preferences are marked
        // synchronized and the upload date is stored.
        l.i("****** CON EXITO Finalizo SYNCUP en traces");
        UserPreferences.getInstance().setIsSynchronized(true);
        UserPreferences.getInstance().setLastSyncUpDate();
    }

    @Override
    public void errorWhileSyncro(SynchroErrorType error) {

    }

    @Override
    public void syncPublishProgress(int progress) {

    }
}
