/*
 * Hosts the app's single full-window layout and relays Android events to native code. onCreate
 * registers with MainApplication, installs MainLayout, and records insets as left, top, right,
 * bottom into m_anInsets. It then notifies native code and starts the GUI. Lifecycle, focus, back,
 * configuration and permission events become native calls. File and folder pickers are launched
 * with request IDs that encode a type in bits 12 and up. onActivityResult uses that type to choose
 * the native completion call.
 */
package com.torleno.torleno;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    /**
     * Pixels per scroll unit; these defaults hold only until UpdateScrollFactors runs in onCreate.
     */
    public float m_dScrollFactorX=60;
    public float m_dScrollFactorY=60;
    MainLayout m_Layout;
    boolean m_bHasScreenLocked=false;
    /**
     * Order is left, top, right, bottom, written in place by the insets listener.
     */
    public int[] m_anInsets = {0,0,0,0};
    /**
     * False until the first insets pass, so the first pass never fires OnInsetsChanged.
     */
    boolean m_bInsetsSet = false;
    /**
     * 0 means nothing applied yet, 1 light, -1 dark, so the first UpdateSBIcons call always
     * applies.
     */
    int m_nLastSBIconsColor=0;
    boolean m_bActive=false;
    /**
     * Only the low 12 bits of this counter reach a request ID, so IDs repeat after 4096 requests.
     */
    int m_nLastActivityID=0;

    void UpdateScrollFactors() {
        ViewConfiguration VC = ViewConfiguration.get(this);
        // API 26+ reports system scroll factors directly. Older versions fall back to the theme's
        // list item height, or else 64 dp (density 2.0 gives 128 px).
        if (Build.VERSION.SDK_INT >= 26) {
            m_dScrollFactorY = VC.getScaledVerticalScrollFactor();
            m_dScrollFactorX = VC.getScaledHorizontalScrollFactor();
        } else {
            TypedValue TV = new TypedValue();

            if (getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, TV, true)) {
                m_dScrollFactorX = m_dScrollFactorY = TV.getDimension(getResources().getDisplayMetrics());
            } else {
                m_dScrollFactorX = m_dScrollFactorY = getResources().getDisplayMetrics().density * 64;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar()!= null)
            getActionBar().hide();

        Log.i("mc","onCreate");

        ((MainApplication)getApplication()).RegisterMainActivity();
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ back gestures come through this callback and end up in ProcessBackButton
            // like key presses.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                onBackPressed();
            });
        }
        // Mode 1 resizes the window for the soft keyboard; see SetSoftKBDisplaceMode.
        SetSoftKBDisplaceMode(1);

        m_Layout = new MainLayout(this);
        m_Layout.setMotionEventSplittingEnabled(true);

        m_Layout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Log.d("INSETS","Top: "+insets.getSystemWindowInsetTop());
                // Snapshot of the previous values; the fields below overwrite m_anInsets in place.
                int[] anPrevInsets = m_anInsets.clone();
                if (Build.VERSION.SDK_INT >= 30) {
                    // One combined call covers system bars, cutout and keyboard, so each side is
                    // the largest of the three.
                    Insets insSys = insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
                    m_anInsets[0] = insSys.left;
                    m_anInsets[1] = insSys.top;
                    m_anInsets[2] = insSys.right;
                    m_anInsets[3] = insSys.bottom;
                } else {
                    m_anInsets[0] = insets.getSystemWindowInsetLeft();
                    m_anInsets[1] = insets.getSystemWindowInsetTop();
                    m_anInsets[2] = insets.getSystemWindowInsetRight();
                    m_anInsets[3] = insets.getSystemWindowInsetBottom();

                    if (Build.VERSION.SDK_INT >= 28) { // Get insets accounting for display cutout areas. Note that it does not account for imeInsets
                        if (insets.getDisplayCutout()!= null) {
                            m_anInsets[0] = Math.max(m_anInsets[0],insets.getDisplayCutout().getSafeInsetLeft());
                            m_anInsets[1] = Math.max(m_anInsets[1],insets.getDisplayCutout().getSafeInsetTop());
                            m_anInsets[2] = Math.max(m_anInsets[2],insets.getDisplayCutout().getSafeInsetRight());
                            m_anInsets[3] = Math.max(m_anInsets[3],insets.getDisplayCutout().getSafeInsetBottom());
                        }
                    }
                }
                // Native code is told only about real changes after the first pass.
                if (m_bInsetsSet==true && Arrays.equals(anPrevInsets,m_anInsets)==false)
                    OnInsetsChanged();
                m_bInsetsSet = true;

                // Consuming the insets keeps child views from applying them a second time.
                if (Build.VERSION.SDK_INT >= 30)
                    return WindowInsets.CONSUMED;
                else
                    return insets.consumeSystemWindowInsets();
            }
        });

        // The layout is installed before the native create hook, and StartGUI runs last, after the
        // service start.
        setContentView(m_Layout);
        UpdateScrollFactors();
        OnMainActivityCreated();

        Intent intentService = new Intent(this,MainService.class);
        try {
            // A failed service start is ignored and startup continues.
            startService(intentService);
        } catch (Exception e) { }

        StartGUI();
    }

    //============================================================================
    // Screen lock management
    //============================================================================

    public void SetExecState(boolean bHasSystem, boolean bHasNetwork, boolean bHasScreen, String csWakeFlagID) {
        // Only bHasScreen has an effect; the keep-screen-on flag changes only when its state
        // flips. The other arguments are just logged.
        boolean bHasScreenLocked = m_bHasScreenLocked;

        if (bHasScreen) {
            if (bHasScreenLocked == false) {
                m_bHasScreenLocked = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            if (bHasScreenLocked) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                m_bHasScreenLocked = false;
            }
        }
        Log.d("ma","SetExecState: sys="+bHasSystem+" net="+bHasNetwork+" scr="+bHasScreen);
    }

    public void UpdateSBIcons(boolean bLightIcons) {
        int nLight = (bLightIcons ? 1 : -1);
        // Skips the window calls when the requested icon mode equals the last one applied.
        if (nLight == m_nLastSBIconsColor)
            return;
        m_nLastSBIconsColor = nLight;

        // Below API 30 the light-status-bar bit is toggled in the decor view's system UI flags.
        // Other bits are kept.
        if (Build.VERSION.SDK_INT < 30) {
            View decorView = getWindow().getDecorView();
            int nFlags = decorView.getSystemUiVisibility();
            if (bLightIcons)  nFlags |=  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else              nFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(nFlags);
        }
        else {
            WindowInsetsController oCont = getWindow().getInsetsController();
            if (null != oCont) {
                // The mask limits the change to the status bar appearance bit.
                if (bLightIcons)
                    oCont.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                else
                    oCont.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
    }

    //============================================================================
    // soft keyboard control
    //============================================================================

    public void SetSoftKBDisplaceMode(int nMode) {
        // 2 pans, 1 resizes, and any other value leaves the layout alone. The keyboard's shown
        // state is never changed.
        if (nMode == 2)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        else if (nMode == 1)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        else
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    //============================================================================
    // activity events
    //============================================================================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key input, both this path and onBackPressed reach ProcessBackButton.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // back is consumed here and only acted on when released
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                return true;
            if (event.getAction() == KeyEvent.ACTION_UP)
                ProcessBackButton();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        ProcessBackButton();
    }

    @Override
    protected void onPause() {
        Log.i("mc","onPause");
        super.onPause();
        // Native levels: 0 for start, restart and resume, -1 for pause, -2 for stop. Each is
        // reported after the super call.
        OnProcessLevelChange(-1);
    }

    @Override
    protected void onStart() {
        Log.i("mc","onStart");
        super.onStart();
        OnProcessLevelChange(0);
    }

    @Override
    protected void onRestart() {
        Log.i("mc","onRestart");
        super.onRestart();
        OnProcessLevelChange(0);
    }

    @Override
    protected void onResume() {
        Log.i("mc","onResume");
        super.onResume();
        OnProcessLevelChange(0);
    }

    @Override
    protected void onStop() {
        Log.i("mc","onStop");
        super.onStop();
        OnProcessLevelChange(-2);
    }

    @Override
    public void onWindowFocusChanged(boolean bHasFocus) {
        Log.d("mc","onWindowFocusChanged: "+bHasFocus);
        // Set before OnActivated so native code reading IsActive() sees the new focus state.
        m_bActive = bHasFocus;
        super.onWindowFocusChanged(bHasFocus);
        OnActivated();
    }

    public boolean IsActive() {
        return m_bActive;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("mc","onNewIntent");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i("mc","onSaveInstanceState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Log.i("mc","onSaveInstanceState 2");
    }

    @Override
    protected void onDestroy() {
        Log.i("mc","onDestroy");
        ((MainApplication)getApplication()).UnregisterMainActivity();
        OnMainActivityDestroyed();
        StopGUI();
        ReleaseGUI();
        super.onDestroy();
    }

    void MinimizeApp() {
        moveTaskToBack(false);
    }

    public WidgetContainer GetRootContainer() {
        return m_Layout.GetContainer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("ma","onConfigurationChanged "+newConfig.toString());
        UpdateScrollFactors();
        OnDisplayConfigChanged();
        super.onConfigurationChanged(newConfig);
    }

    //============================================================================
    // random activity requests
    //============================================================================

    int GenerateActivityID(int nType) {
        // Worked example: type 3 with counter 4097 gives (3<<12)|1 = 12289, and
        // GetActivityIDType(12289) returns 3.
        ++m_nLastActivityID;
        // counter goes in the low 12 bits, the type above them
        return (nType << 12) | (m_nLastActivityID & 0xFFF);
    }

    @Override
    public void onRequestPermissionsResult(int nRequestCode, String[] astrPerms, int[] anResults) {
        // Only the request code reaches native code; the permission names and grant results are
        // dropped.
        OnPermissionResult(nRequestCode);
    }

    @Override
    protected void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
        int nType = GetActivityIDType(nRequestCode);

        // StartFileSaveSelect also uses type 2, so a save result arrives here as a one-entry list.
        // A null list reports cancel or failure.
        if (nType == 2) { // single file select
            HideKBSoon();
            if (nResultCode != RESULT_OK) {
                OnFileSelectComplete(nRequestCode,null);
                return;
            }
            if (data == null) {
                OnFileSelectComplete(nRequestCode,null);
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                OnFileSelectComplete(nRequestCode,null);
                return;
            }
            ArrayList<String> alFiles = new ArrayList<>();
            alFiles.add(uri.toString());
            OnFileSelectComplete(nRequestCode,alFiles);
        } else if (nType == 3) { // multiple file select
            HideKBSoon();
            if (nResultCode != RESULT_OK) {
                OnFileSelectComplete(nRequestCode,null);
                return;
            }
            if (data == null) {
                OnFileSelectComplete(nRequestCode,null);
                return;
            }
            ArrayList<String> alFiles = new ArrayList<>();
            {
                // A multi-select result lists its picks in ClipData. A single pick may come only
                // as getData().
                ClipData oClipData = data.getClipData();
                if (oClipData != null) {
                    for (int i=0;i<oClipData.getItemCount();i++) {
                        Uri uri = oClipData.getItemAt(i).getUri();
                        alFiles.add(uri.toString());
                    }
                } else {
                    Uri uri = data.getData();
                    if (uri == null) {
                        OnFileSelectComplete(nRequestCode,null);
                        return;
                    }
                    alFiles.add(uri.toString());
                }
            }
            OnFileSelectComplete(nRequestCode,alFiles);
        } else if (nType == 4) { // folder select
            HideKBSoon();
            if (nResultCode != RESULT_OK) {
                // An empty string reports cancel or failure for folder selection.
                OnFolderSelectComplete(nRequestCode,"");
                return;
            }
            if (data == null) {
                OnFolderSelectComplete(nRequestCode,"");
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                OnFolderSelectComplete(nRequestCode,"");
                return;
            }
            OnFolderSelectComplete(nRequestCode,uri.toString());
        } else {
            // Request codes of other types go to native code first. Super handles them only when
            // native code declines.
            if (OnActivityResult(nRequestCode)==false)
                super.onActivityResult(nRequestCode,nResultCode,data);
        }
    }

    // strDefaultURI can be empty string
    // only the first entry of alAvailMimeTypes is used (empty list ok)
    // returns 0 on fail
    public int StartFileSaveSelect(String strDefaultURI, String strFileName, ArrayList<String> alAvailMimeTypes) {
        // A successful ID is at least 2<<12 = 8192, so 0 cannot be confused with a real request.
        int nRequestID = GenerateActivityID(2);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        if (strDefaultURI.length() > 0)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(strDefaultURI));
        if (strFileName.length() > 0)
            intent.putExtra(Intent.EXTRA_TITLE, strFileName);
        // With no MIME types the picker is left open to any type.
        intent.setType(alAvailMimeTypes.size()>=1 ? alAvailMimeTypes.get(0) : "*/*");
        try {
            startActivityForResult(intent,nRequestID);
        } catch (Exception e) {
            nRequestID = 0;
        }
        return nRequestID;
    }

    // strDefaultURI can be empty string
    // alAvailMimeTypes can have exactly 1 entry for single type or 1+ entries for multiple types (empty list ok)
    // returns 0 on fail
    public int StartFileOpenSelect(String strDefaultURI, boolean bMultiSelect, ArrayList<String> alAvailMimeTypes) {
        // Type 3 marks multi-select, so onActivityResult reads ClipData for it.
        int nRequestID = GenerateActivityID(bMultiSelect ? 3 : 2);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (strDefaultURI.length() > 0)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(strDefaultURI));
        if (bMultiSelect)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (alAvailMimeTypes.size()==1) {
            // only one type allowed, setType() will take care of filtering
            intent.setType(alAvailMimeTypes.get(0));
        } else {
            // nothing or 1+ types required, accept all and pass the allowed mime types as extra
            intent.setType("*/*");
            if (alAvailMimeTypes.size() > 0)
                intent.putExtra(Intent.EXTRA_MIME_TYPES, alAvailMimeTypes.toArray(new String[alAvailMimeTypes.size()]));
        }
        try {
            startActivityForResult(intent,nRequestID);
        } catch (Exception e) {
            nRequestID = 0;
        }
        return nRequestID;
    }

    public void CancelFileSelect(int nRequestID) {
        // Closes the picker started with this request ID.
        finishActivity(nRequestID);
    }

    // returns 0 on fail
    public int StartFolderSelect(String strDefaultURI) {
        // Type 4 routes the result to OnFolderSelectComplete.
        int nRequestID = GenerateActivityID(4);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        {
            if (strDefaultURI.length() > 0)
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(strDefaultURI));
        }
        try {
            startActivityForResult(intent,nRequestID);
        } catch (Exception e) {
            nRequestID = 0;
        }
        return nRequestID;
    }

    public void CancelFolderSelect(int nRequestID) {
        finishActivity(nRequestID);
    }

    void HideKBSoon() {
        // hide the soft keyboard shortly after a picker returns
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_Layout.getWindowToken(), 0);
        }, 50);
    }

    int GetActivityIDType(int nRequestID) {
        // Undoes GenerateActivityID by dropping the 12 counter bits.
        return (nRequestID >> 12); // type as set by GenerateActivityID()
    }

    //============================================================================
    // jni interface
    //============================================================================

    public native void OnProcessLevelChange(int nLevel);
    public native void OnActivated();
    public native void OnInsetsChanged();
    public native void ProcessBackButton();
    public native void OnMainActivityCreated();
    public native int OnMainActivityDestroyed();
    public native void OnDisplayConfigChanged();
    public native void StartGUI();
    public native void StopGUI();
    public native void ReleaseGUI();

    native boolean OnActivityResult(int nRequestID);
    native boolean OnPermissionResult(int nRequestID);
    public native void OnFileSelectComplete(int nRequestID,ArrayList<String> alURIs);
    public native void OnFolderSelectComplete(int nRequestID,String strURI);
}
