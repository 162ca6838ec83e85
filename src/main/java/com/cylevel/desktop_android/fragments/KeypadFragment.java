/*
 * A keypad screen: the user enters an identifier on a three-column grid of digit keys, and what
 * the submit key does depends on the Mode given at construction. In FICHAJE mode the text is
 * posted to a server endpoint with the last known latitude and longitude. The reply can open a
 * contract or pause picker, and a pick posts again to a narrower endpoint until a 200 reply shows
 * a status dialog and returns to the previous screen. In ELIMINAR mode the text is a face id: it
 * is removed through FaceCollectionService and then through a direct Rekognition search of the old
 * collection. Network replies arrive through static nested ResponseListener classes that reach
 * back into the fragment and post UI work to the main thread. One shared loading dialog is shown
 * and hidden across these steps.
 */
package com.cylevel.desktop_android.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.rekognition.AmazonRekognition;
import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.amazonaws.services.rekognition.model.DeleteFacesRequest;
import com.amazonaws.services.rekognition.model.Face;
import com.amazonaws.services.rekognition.model.ListFacesRequest;
import com.amazonaws.services.rekognition.model.ListFacesResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.adapters.IconListAdapter;
import com.cylevel.desktop_android.api.ApiClient;
import com.cylevel.desktop_android.callback.DoneCallback;
import com.cylevel.desktop_android.callback.PairConsumer;
import com.cylevel.desktop_android.callback.ResponseListener;
import com.cylevel.desktop_android.model.Contract;
import com.cylevel.desktop_android.model.KeyValue;
import com.cylevel.desktop_android.model.Option;
import com.cylevel.desktop_android.model.StatusInfo;
import com.cylevel.desktop_android.services.FaceCollectionService;
import com.cylevel.desktop_android.utils.AnimationHelper;
import com.cylevel.desktop_android.utils.ApiErrorHandler;
import com.cylevel.desktop_android.utils.AppLogger;
import com.cylevel.desktop_android.utils.AppUtils;
import com.cylevel.desktop_android.utils.DialogUtils;
import com.cylevel.desktop_android.utils.ErrorReporter;
import com.cylevel.desktop_android.utils.MessageConstants;
import com.cylevel.desktop_android.utils.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the close button itself through onClick; grid key taps arrive through onKeyPressed,
 * which IconListAdapter receives this fragment for.
 */
public class KeypadFragment extends Fragment implements View.OnClickListener  {

    /**
     * Fixed for the fragment's life; onKeyPressed reads it only when the submit key is pressed.
     */
    private Mode mode;
    private View rootView;

    private EditText inputField;
    private ImageView closeButton;

    private RecyclerView keyGrid;
    private IconListAdapter keyAdapter;

    /**
     * Created lazily on the first setLoading(true) and then reused, so the fragment never holds
     * more than one loading dialog.
     */
    private AlertDialog loadingDialog;
    /**
     * Read once in onCreate; when it is still null, submitFichaje sends "0" for both coordinates.
     */
    private Location location = null;

    /**
     * Side margin of the key grid in pixels. It starts at 0, is set to 60 by centerKeyGrid on
     * large screens, and grows by 20 on each increaseGridMargin call.
     */
    private int gridMargin;
    /**
     * Written on the background thread in deleteFaces and read there to choose which listener
     * callback to fire; it is reset to false at the start of each run.
     */
    private boolean faceDeleted;

    public enum Mode {ALTA, FICHAJE, ELIMINAR}

    /**
     * The image argument is accepted so that newInstance can pass it, but it is not stored.
     */
    public KeypadFragment(Mode mode, Bitmap image) {
        this.gridMargin = 0;
        this.faceDeleted = false;
        this.mode = mode;
    }

    /**
     * Calling this with true while the dialog is already showing does nothing, and so does calling
     * it with false while nothing is shown. The dialog is expected to come up already shown from
     * showLoadingDialog, because show() is called only on later reuse.
     */
    private void setLoading(final boolean loading) {
        if (loading) {
            if (loadingDialog == null) {
                loadingDialog = DialogUtils.getInstance().showLoadingDialog(getActivity(), getString(R.string.loading), null, false, null);
            } else if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Hides the loading dialog first so it is not left on screen over the previous fragment.
     * ModulosActivity.instance is a static and may be null, in which case the fragment stays put.
     */
    final void goBack() {
        setLoading(false);
        ModulosActivity mainActivity = ModulosActivity.instance;
        if (mainActivity != null)
            mainActivity.showPreviousFragment();
    }

    /**
     * Builds the grid and then, once it is laid out, checks whether the last key fits. If it does
     * not, the side margins grow by 20 and this method runs again, repeating until hasMoreItems
     * is false, the grid has no height to show keys in or the screen is gone. The margin counts
     * from gridMargin, which is 60 on large screens after centerKeyGrid.
     */
    private void setupKeyGrid() {
        final ArrayList<StatusInfo> items = buildKeyItems();
        // Three columns turn the 12 keys from buildKeyItems into four rows of three.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        keyGrid.setLayoutManager(layoutManager);

        keyAdapter = new IconListAdapter(getActivity(),this,items);

        keyGrid.setAdapter(keyAdapter);

        // Narrow the grid and rebuild it until the last key is visible
        Handler uiHandler = new Handler();
        // The Handler is built on the calling thread's looper, here the main thread, so the check
        // runs after the pending layout pass. Each rebuild creates a new adapter and layout
        // manager.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops the loop once the view has left the window, so a closed screen does not
                // keep rescheduling itself.
                if (!keyGrid.isAttachedToWindow())
                    return;
                // Not laid out yet: check again later, without growing the margins.
                if (keyGrid.isLayoutRequested()) {
                    uiHandler.postDelayed(this, 5);
                    return;
                }
                // With a margin of 60, one pass that still cuts off the last key gives 80, then
                // 100, and so on, each followed by a full rebuild.
                if (hasMoreItems() && keyGrid.getHeight() > 0) {
                    increaseGridMargin();
                    setupKeyGrid();
                }
            }
        }, 5);
    }

    /**
     * Keys in phone-keypad order, 7 8 9 / 4 5 6 / 1 2 3, with 0 in the middle of the bottom row.
     * The two bottom-row keys built from boolean pairs, at index 9 and 11, carry no digit;
     * onKeyPressed tells them apart by isValid and isPending.
     */
    private ArrayList<StatusInfo> buildKeyItems() {
        final ArrayList<StatusInfo> items = new ArrayList<StatusInfo>();
        items.add(new StatusInfo(7));
        items.add(new StatusInfo(8));
        items.add(new StatusInfo(9));
        items.add(new StatusInfo(4));
        items.add(new StatusInfo(5));
        items.add(new StatusInfo(6));
        items.add(new StatusInfo(1));
        items.add(new StatusInfo(2));
        items.add(new StatusInfo(3));
        items.add(new StatusInfo(true, false));
        items.add(new StatusInfo(0));
        items.add(new StatusInfo(false, true));
        return items;
    }

    /**
     * Needs rootView from onCreateView, so it must run before any method that uses these fields.
     */
    private void bindViews() {
        closeButton = rootView.findViewById(R.id.teclado_ib_close);
        keyGrid = rootView.findViewById(R.id.gvTeclado);
        inputField = rootView.findViewById(R.id.teclado_et_field);
        // Space between the text and the backspace icon; the touch listener finds the icon by the
        // width of its bounds.
        inputField.setCompoundDrawablePadding(30);

        IconicsDrawable iconoBorrarTeclado = new IconicsDrawable(getActivity(), "faw_backspace");
        iconoBorrarTeclado.size(IconicsSize.dp(25));
        iconoBorrarTeclado.color(IconicsColor.colorInt(getResources().getColor(R.color.color_iconos)));
        // The icon is set as the right compound drawable, index 2 in getCompoundDrawables(), which
        // is the slot the touch listener reads.
        inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, iconoBorrarTeclado, null);

        // setTextSize(float) takes scaled pixels, so large screens get 28sp text.
        if (ScreenUtils.isLargeScreen(getActivity())) {
            inputField.setTextSize(28);
        }

        if (ScreenUtils.isLargeScreen(getActivity())) {
            // The layout params are in pixels, so the close button is 75x75 px on large screens.
            FrameLayout.LayoutParams closeButtonParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
            closeButtonParams.width = 75;
            closeButtonParams.height = 75;
            closeButton.setLayoutParams(closeButtonParams);
        }
    }

    /**
     * Builds a new client on each call. The Cognito provider gets its identity pool and region
     * from MessageConstants, while the client itself is pointed at us-west-2.
     */
    private AmazonRekognition createRekognitionClient() {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(getActivity(), MessageConstants.identityPoolId, MessageConstants.awsRegion);
        AmazonRekognition rekognitionClient = new AmazonRekognitionClient(credentialsProvider);
        rekognitionClient.setRegion(Region.getRegion("us-west-2"));
        return rekognitionClient;
    }

    /**
     * Index 11 is the last key from buildKeyItems. When findViewByPosition(11) yields nothing, for example before
     * layout, the animation is skipped. The fade lasts 1000 ms.
     */
    private void playItemAnimation() {
        if (keyGrid.getLayoutManager() != null) {
            View targetView = keyGrid.getLayoutManager().findViewByPosition(11);
            if (targetView != null) {
                targetView = targetView.findViewById(R.id.lay);
                targetView.setVisibility(View.VISIBLE);
                AnimationHelper.getInstance().fade(targetView, false, 1000, null);
            }
        }
    }

    /**
     * On other screens gridMargin stays at its constructor value of 0, so the first
     * increaseGridMargin step gives a 20 px margin.
     */
    private void centerKeyGrid() {
        if (ScreenUtils.isLargeScreen(getActivity())) {
            FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(keyGrid.getLayoutParams());
            gridMargin = 60;
            newLayoutParams.leftMargin = 60;
            newLayoutParams.rightMargin = 60;
            newLayoutParams.gravity = Gravity.CENTER;
            keyGrid.setLayoutParams(newLayoutParams);
            keyGrid.requestLayout();
        }
    }

    /**
     * Returns false without a layout manager, which also ends the margin loop. Otherwise it
     * compares findLastCompletelyVisibleItemPosition() with the last index, 11 for the 12 keys.
     */
    private boolean hasMoreItems() {
        GridLayoutManager layoutManager = (GridLayoutManager) keyGrid.getLayoutManager();
        if (layoutManager == null) {
            return false;
        }
        // For example, if the last fully visible index is 8, then 8 < 11 and the margins grow
        // again; once it reaches 11 the loop ends.
        return (layoutManager.findLastCompletelyVisibleItemPosition() < keyAdapter.getItemCount() - 1);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        closeButton.setOnClickListener(this);
        // Focus goes to the field so that typed or appended digits land there.
        inputField.requestFocus();

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The block runs only when the edit replaced fewer characters than it inserted, so
                // backspace and the icon-based removal, which shrink the text, skip it.
                if (before < count) {
                    try {
                        // A non-null result replaces the whole text. The cursor is then moved to
                        // the end, the keyboard is hidden and index 11 of the grid is faded in.
                        String dniWithLetter = AppUtils.getInstance().computeDniLetter(s.toString());
                        if (dniWithLetter != null) {
                            inputField.setText(dniWithLetter);
                            inputField.setSelection(inputField.getText().length());
                            AnimationHelper.getInstance().hideKeyboard(getActivity());
                            playItemAnimation();
                        }
                    } catch (Exception e) {
                        AppLogger.log("TecladoFragment", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AnimationHelper.getInstance().hideKeyboard(getActivity());
                }
                // Returning false leaves the editor's default handling of the action in place
                // after the keyboard is hidden.
                return false;
            }
        });

        // Tapping the backspace icon on the right removes the last character
        inputField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In the array from getCompoundDrawables, index 2 is the right drawable; the array
                // order is left, top, right, bottom.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On a 500 px wide field with a 75 px icon, a touch that ends at x >= 425
                    // counts as a backspace tap and is consumed; other touches fall through to
                    // normal editing.
                    if (event.getX() >= (inputField.getWidth() - inputField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        AnimationHelper.getInstance().hideKeyboard(getActivity());
                        inputField.setText(removeLastChar(inputField.getText().toString()));
                        inputField.setSelection(inputField.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Adds 20 to the running margin and applies it to both sides.
     */
    private void increaseGridMargin() {
        gridMargin += 20;
        // The overload is picked by the static type ViewGroup.LayoutParams, so the copy keeps only
        // width and height, and gravity must be set again below.
        FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(keyGrid.getLayoutParams());
        newLayoutParams.rightMargin = newLayoutParams.leftMargin = gridMargin;
        newLayoutParams.gravity = Gravity.CENTER;
        keyGrid.setLayoutParams(newLayoutParams);
        keyGrid.requestLayout();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.teclado_ib_close:
                goBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // Reads the location through the static activity instance, not through getActivity();
            // the null check only guards against a detached fragment.
            location = ModulosActivity.instance.getLastLocation();
        }
    }

    /**
     * "123" becomes "12"; an empty string or null is returned unchanged.
     */
    private String removeLastChar(String s) {
        return (s != null && s.length() > 0) ? s.substring(0, s.length() - 1) : s;
    }

    public static KeypadFragment newInstance(Mode mode, Bitmap image) {
        return new KeypadFragment(mode, image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: bindViews fills the view fields, setListeners uses them, and
        // centerKeyGrid sets the 60 px starting margin that setupKeyGrid's loop then grows.
        rootView = inflater.inflate(R.layout.fragment_teclado, container, false);

        bindViews();
        setListeners();
        centerKeyGrid();
        setupKeyGrid();
        return rootView;
    }

    /**
     * Calls made while the fragment is detached are ignored. Any exception from the mode actions
     * is logged and swallowed, so the screen stays open.
     */
    public void onKeyPressed(StatusInfo key) {
        if (getActivity() == null) {
            return;
        }
        try {
            // This key toggles the system soft keyboard rather than typing anything.
            if (key.isValid()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else if (key.isPending()) {
                // Comparing the names here gives the same result as comparing the enum values
                // directly.
                if (mode.name().equals(Mode.FICHAJE.name())) {
                    submitFichaje(inputField.getText().toString(), null, "api/mostrador/create-fichaje-user");

                } else if (mode.name().equals(Mode.ELIMINAR.name())) {
                    // In this mode the typed text is the face id passed to both removal steps.
                    final String faceId = inputField.getText().toString();

                    // The timed message stays for up to 20000 ms. DeleteFacesCallback carries it
                    // so that the result dialogs can dismiss it.
                    AlertDialog progressDialog = DialogUtils.getInstance().showTimedMessage(getActivity(), getString(R.string.eliminando_cara), getString(R.string.por_favor_espere), null, 20000);
                    // Removal from the current collection comes first; whatever it answers,
                    // DeleteFacesCallback then runs deleteFaces on the old collection.
                    FaceCollectionService.deleteFace(getActivity(), faceId, FaceCollectionService.getCollectionId(getActivity(), "TecladoFragment"), new DeleteFacesCallback(this, faceId, progressDialog));
                } else if (mode.name().equals(Mode.ALTA.name())) {
                    AnimationHelper.getInstance().hideKeyboard(getActivity());
                    AnimationHelper.getInstance().hideKeyboard(getActivity());
                }
            } else {
                // Digit keys append their code, so tapping 7 then 3 gives "73".
                inputField.append(String.valueOf(key.getCode()));
            }
        } catch (Exception e) {
            AppLogger.log("TecladoFragment", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is dismissed before the result dialog is posted. Confirming the result
     * dialog returns to the previous fragment.
     */
    private void showResultDialog(final String result, AlertDialog progressDialog) {
        DialogUtils.getInstance().dismissDialog(progressDialog);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogUtils.getInstance().showCustomConfirmDialog(getActivity(),
                            getString(R.string.dialog_info_title),
                            getString(R.string.dni_change_dialog_message, result),
                            null,
                            null,
                            "", new DoneCallback() {
                                @Override
                                public void onDone() {
                                    ModulosActivity.instance.showPreviousFragment();
                                }
                            });
                } catch (Exception e) {
                    AppLogger.log("TecladoFragment", e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike showResultDialog, this dialog has no done callback, so the user stays on the keypad
     * after it is dismissed.
     */
    private void showConfirmDialog(final String title, final String message, final String errorCode, AlertDialog progressDialog) {
        DialogUtils.getInstance().dismissDialog(progressDialog);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.getInstance().showCustomConfirmDialog(getActivity(), title, message, errorCode, "", getString(R.string.dialog_confirm), null);
            }
        });
    }

    /**
     * Lists the old collection and collects the face ids of faces whose image id is exactly faceId
     * (compareTo is case sensitive). All matches are removed in one request. The network calls run
     * on a new thread, which is why the result dialogs post back to the UI thread.
     */
    private void deleteFaces(final String faceId, final ResponseListener listener) {

        final AmazonRekognition rekognitionClient = createRekognitionClient();

        System.out.println("Listing collections");

        final List<String> faceIds = new ArrayList<>();
        final ListFacesRequest listFacesRequest = new ListFacesRequest();

        setLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call resets the flag, so an earlier match does not carry over into this
                // run.
                faceDeleted = false;
                listFacesRequest.setCollectionId(FaceCollectionService.getOldCollectionId(getActivity(), "TecladoFragment"));
                final ListFacesResult listFacesResult;

                try {
                    listFacesResult = rekognitionClient.listFaces(listFacesRequest);
                    for (Face face :
                            listFacesResult.getFaces()) {
                        AppLogger.log("TecladoFragment", "== CARA DNI: == " + face.getExternalImageId());
                        System.out.println(face.getExternalImageId());
                        // compareTo returns 0 only for identical strings, so "12345678A" does not
                        // match "12345678a".
                        if (face.getExternalImageId().compareTo(faceId) == 0) {
                            System.out.println("Cara encontrada");
                            ErrorReporter.reportMessage("listFaces (cara a eliminar encontrada)", listFacesResult.toString());
                            faceIds.add(face.getFaceId());
                        }
                    }
                    // A delete request is sent only when at least one face matched.
                    if (faceIds.size() != 0) {
                        faceDeleted = true;
                        DeleteFacesRequest deleteFacesRequest = new DeleteFacesRequest();
                        deleteFacesRequest.setCollectionId(FaceCollectionService.getOldCollectionId(getActivity(), "TecladoFragment"));
                        deleteFacesRequest.setFaceIds(faceIds);
                        rekognitionClient.deleteFaces(deleteFacesRequest);
                        ErrorReporter.reportMessage("deleteFaces", deleteFacesRequest.toString());
                    }

                    // The loading dialog is hidden before the listener fires, on both the found
                    // and not-found paths.
                    setLoading(false);

                    if (faceDeleted) {
                        listener.onBinaryResponse(200, "", null);
                    } else {
                        // When no face matched, the listener gets code 8 with a key built by
                        // ApiErrorHandler. DeleteFacesFailure turns code 8 into the
                        // error_con_el_servidor title.
                        String message = getString(R.string.no_se_ha_encontrado_ninguna_cara);
                        String errorKey = ApiErrorHandler.buildKey("deleteFaces", 8, message);
                        listener.onTextResponse(8, errorKey, message);
                    }
                } catch (Exception e) {
                    setLoading(false);
                    // Any failure in listing or deleting goes to ApiClient.sendException with code
                    // 9, the fallback message and the same listener.
                    new ApiClient(getActivity()).sendException("Eliminar (listFaces o deleteFaces)", e, 9, getString(R.string.no_ha_sido_posible_obtener_la_cara), listener);
                }
            }
        }).start();
    }

    /**
     * Every step of the FICHAJE flow comes through here: the typed text on the user endpoint, a
     * contract key on the contract endpoint, and a contract plus pauseId on the pause endpoint.
     */
    private void submitFichaje(final String data, final String pauseId, final String endpoint) {
        if (getActivity() == null) {
            return;
        }

        // An empty identifier only shows a toast; nothing is sent.
        if (data.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.introduce_el_identificador_del_trabajador), Toast.LENGTH_SHORT).show();
            return;
        }

        // When isNetworkAvailable returns false the method stops before any loading dialog
        // appears.
        if (!AppUtils.getInstance().isNetworkAvailable(getActivity(), true)) {
            return;
        }

        setLoading(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("data", data);
        if (pauseId != null) {
            params.put("pausa_id", pauseId);
        }

        // Without a location both coordinates are sent as "0". Otherwise they are sent as Java's
        // decimal text of the doubles, for example "40.4168".
        String latitud = "0";
        String longitud = "0";
        if (this.location != null) {
            latitud = String.valueOf(location.getLatitude());
            longitud = String.valueOf(location.getLongitude());
        }

        params.put("latitud", latitud);
        params.put("longitud", longitud);

        // The reply goes to a FichajeCallback that remembers this endpoint and data, because the
        // meaning of the status codes depends on both.
        new ApiClient(getActivity()).requestWithParams(endpoint, params, true, 1, new FichajeCallback(this, endpoint, data));
    }

    /**
     * Picking a contract posts its key to the contract endpoint, and that reply can offer pauses
     * in turn.
     */
    private void showContractPicker(final ArrayList<Contract> items) {
        DialogUtils.getInstance().showItemListDialog(getActivity(), items, new PairConsumer() {
            @Override
            public void accept(KeyValue item) {
                submitFichaje(String.valueOf(item.getKey()), null, "api/mostrador/create-fichaje-contrato");
            }
        });
    }

    /**
     * Runs after FaceCollectionService.deleteFace replies. Both outcomes go on to deleteFaces on
     * the old collection, and the first reply decides which listener handles the second.
     */
    static class DeleteFacesCallback implements ResponseListener {

        final KeypadFragment fragment;
        final String faceId;
        final AlertDialog dialog;

        DeleteFacesCallback(KeypadFragment fragment, String faceId, AlertDialog dialog) {
            this.fragment = fragment;
            this.faceId = faceId;
            this.dialog = dialog;
        }

        @Override
        public void onBinaryResponse(int responseCode, String message, byte[] binaryData) {
            // After the first step succeeds, DeleteFacesSuccess shows the result dialog whatever
            // the old collection answers.
            fragment.deleteFaces(faceId, new DeleteFacesSuccess(this));
        }

        @Override
        public void onTextResponse(int responseCode, String errorKey, String message) {
            // The first step's code is kept so that DeleteFacesFailure can still report success
            // when the second step removes the face.
            fragment.deleteFaces(faceId, new DeleteFacesFailure(this, responseCode));
        }

        /**
         * Both callbacks show the same result dialog, so a not-found reply from the old collection
         * still counts as done.
         */
        static class DeleteFacesSuccess implements ResponseListener {

            final DeleteFacesCallback callback;

            DeleteFacesSuccess(DeleteFacesCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onBinaryResponse(int responseCode, String message, byte[] binaryData) {
                callback.fragment.showResultDialog(callback.faceId, callback.dialog);

            }

            @Override
            public void onTextResponse(int responseCode, String errorKey, String message) {
                callback.fragment.showResultDialog(callback.faceId, callback.dialog);
            }
        }

        /**
         * Created after the first step failed. The outcome of the second step, together with the
         * stored first code, picks the dialog.
         */
        static class DeleteFacesFailure implements ResponseListener {

            final DeleteFacesCallback callback;
            final int responseCode;

            DeleteFacesFailure(DeleteFacesCallback callback, int responseCode) {
                this.callback = callback;
                this.responseCode = responseCode;
            }

            @Override
            public void onBinaryResponse(int responseCode, String message, byte[] binaryData) {
                // Compares the stored code from the first step, not the code of this reply.
                if (this.responseCode == 200) {
                    callback.fragment.showResultDialog(callback.faceId, callback.dialog);
                } else {
                    callback.fragment.showConfirmDialog(callback.fragment.getString(R.string.no_se_ha_podido_eliminar_la_cara),
                            callback.fragment.getString(R.string.lo_sentimos_intentelo_de_nuevo), null, callback.dialog);
                }
            }

            @Override
            public void onTextResponse(int responseCode, String errorKey, String message) {
                // Code 8, which deleteFaces sends when no face matched, gets the server error
                // title; any other code gets the network problem title. The message and error key
                // pass through unchanged.
                String title = responseCode == 8 ? callback.fragment.getString(R.string.error_con_el_servidor) :
                        callback.fragment.getString(R.string.problema_de_conexion_a_la_red);
                callback.fragment.showConfirmDialog(title, message, errorKey, callback.dialog);
            }
        }
    }

    /**
     * Holds the endpoint and data of one request. Both responses are moved onto the UI thread,
     * where FichajeResponseHandler or FichajeErrorHandler decides what to show.
     */
    static class FichajeCallback implements ResponseListener {

        final KeypadFragment fragment;
        final String endpoint;
        final String data;

        FichajeCallback(KeypadFragment fragment, String endpoint, String data) {
            this.fragment = fragment;
            this.endpoint = endpoint;
            this.data = data;
        }

        @Override
        public void onBinaryResponse(int responseCode, String responseBody, byte[] binaryData) {
            // A reply that arrives after the fragment has been detached is dropped without
            // touching the UI.
            if (fragment.getActivity() == null) {
                return;
            }
            fragment.getActivity().runOnUiThread(new FichajeResponseHandler(this, responseBody, responseCode));
        }

        @Override
        public void onTextResponse(int responseCode, String errorKey, String message) {
            if (fragment.getActivity() == null) {
                return;
            }
            fragment.getActivity().runOnUiThread(new FichajeErrorHandler(this, responseCode, errorKey, message));
        }

        /**
         * Reads the reply according to its code and the endpoint it came from.
         */
        static class FichajeResponseHandler implements Runnable {

            final FichajeCallback callback;
            final String responseBody;
            final int responseCode;

            FichajeResponseHandler(final FichajeCallback callback, final String responseBody, final int responseCode) {
                this.callback = callback;
                this.responseBody = responseBody;
                this.responseCode = responseCode;
            }

            @Override
            public void run() {
                try {
                    AppLogger.log("TecladoFragment", responseBody);
                    // Code 200 on any endpoint means the request is complete: the response fields
                    // feed the status dialog and the screen closes.
                    if (responseCode == 200) {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        int statusId = jsonObject.getInt("fichaje_estado_id");
                        String statusName = jsonObject.getString("fichaje_estado_name");
                        String fullName = jsonObject.getString("contrato_fullname");
                        DialogUtils.getInstance().showStatusDialog(callback.fragment.getActivity(), statusId, fullName, statusName);
                        callback.fragment.setLoading(false);
                        callback.fragment.goBack();
                    } else if (callback.endpoint.equalsIgnoreCase("api/mostrador/create-fichaje-user")) {
                        // Code 201 here carries a JSON array of contracts, which Gson maps to
                        // Contract objects for the picker.
                        if (responseCode == 201) {
                            callback.fragment.setLoading(false);
                            JSONArray itemsArray = new JSONArray(responseBody);
                            final ArrayList<Contract> items =
                                    new Gson()
                                            .fromJson(itemsArray.toString(), new TypeToken<List<Contract>>() {
                                            }.getType());
                            if (items != null && items.size() > 0) {
                                callback.fragment.showContractPicker(items);
                            }
                        } else if (responseCode == 202) {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            final int contractId = jsonObject.getInt("contrato_id");
                            JSONArray itemsArray = jsonObject.getJSONArray("pausas");
                            final ArrayList<Option> items =
                                    new Gson()
                                            .fromJson(itemsArray.toString(), new TypeToken<List<Option>>() {
                                            }.getType());
                            if (items != null && items.size() > 0) {
                                callback.fragment.setLoading(false);
                                DialogUtils.getInstance().showListDialog(callback.fragment.getActivity(), items, new ContractPauseSelector(this, contractId));
                            }
                        }
                    } else if (callback.endpoint.equalsIgnoreCase("api/mostrador/create-fichaje-contrato")) {
                        if (responseCode == 201) {
                            JSONArray itemsArray = new JSONArray(responseBody);
                            final ArrayList<Option> items =
                                    new Gson()
                                            .fromJson(itemsArray.toString(), new TypeToken<List<Option>>() {
                                            }.getType());
                            if (items != null && items.size() > 0) {
                                callback.fragment.setLoading(false);
                                DialogUtils.getInstance().showListDialog(callback.fragment.getActivity(), items, new PickedContractPauseSelector(this));
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLogger.log("TecladoFragment", e.getMessage());
                    e.printStackTrace();
                    Toast.makeText(callback.fragment.getActivity(), callback.fragment.getString(R.string.ocurrio_un_problema_al_ejecutar_operacion), Toast.LENGTH_SHORT).show();
                    callback.fragment.setLoading(false);
                    callback.fragment.goBack();
                }
            }

            /**
             * Keeps the contract id from a 202 reply, because the pause list alone does not carry
             * it.
             */
            static class ContractPauseSelector implements PairConsumer {

                final FichajeResponseHandler handler;
                final int contractId;

                ContractPauseSelector(final FichajeResponseHandler handler, int contractId) {
                    this.handler = handler;
                    this.contractId = contractId;
                }

                @Override
                public void accept(final KeyValue pause) {
                    // Sends the contract id as data and the chosen pause's value as pausa_id.
                    handler.callback.fragment.submitFichaje(String.valueOf(contractId), pause.getValue(), "api/mostrador/create-fichaje-contrato-pausa");
                }
            }

            /**
             * Used after the contract endpoint replies 201, where the contract key is already the
             * data of the request.
             */
            static class PickedContractPauseSelector implements PairConsumer {

                final FichajeResponseHandler handler;

                PickedContractPauseSelector(final FichajeResponseHandler handler) {
                    this.handler = handler;
                }

                @Override
                public void accept(final KeyValue pause) {
                    // Reuses the request's data, which is the contract key chosen earlier, with
                    // the chosen pause's value.
                    handler.callback.fragment.submitFichaje(handler.callback.data, pause.getValue(), "api/mostrador/create-fichaje-contrato-pausa");
                }
            }
        }

        /**
         * Runs on the UI thread for text responses: it shows the error through ApiErrorHandler,
         * stops loading and returns to the previous fragment.
         */
        static class FichajeErrorHandler implements Runnable {

            final FichajeCallback callback;
            final int code;
            final String errorKey;
            final String message;

            FichajeErrorHandler(final FichajeCallback callback, final int code, final String errorKey, final String message) {
                this.callback = callback;
                this.code = code;
                this.errorKey = errorKey;
                this.message = message;
            }

            /**
             * If showing the error throws, setLoading and goBack are skipped and the exception is
             * only logged.
             */
            @Override
            public void run() {
                try {
                    ApiErrorHandler.showError(callback.fragment.getActivity(), code, errorKey, message);
                    callback.fragment.setLoading(false);
                    callback.fragment.goBack();
                } catch (Exception e) {
                    AppLogger.log("TecladoFragment", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

}
