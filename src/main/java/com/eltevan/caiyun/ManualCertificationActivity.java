/*
 * Collects a name, an ID number and three photos (card front, card back, and one held in hand) and
 * submits them for manual identity verification. Each photo tap sets the shared fileCropUri to
 * that photo's fixed file on external storage, checks permissions and opens the camera with its
 * own request code. onActivityResult then crops the same file in place and shows it in the
 * matching ImageView. The submit button runs on a worker thread: it validates the fields, checks
 * that the three files exist, signs the parameters and passes everything to UploadFile_image.
 * Validation errors and the server reply come back as messages to mHandler, which shows toasts and
 * navigates on the UI thread.
 */
package com.eltevan.caiyun;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.mobstat.StatService;
import com.eltevan.caiyun.utils.HttpView;
import com.eltevan.caiyun.utils.PhotoUtils;
import com.eltevan.caiyun.utils.ToastUtils;
import com.eltevan.caiyun.utils.UploadFile_image;
import com.eltevan.caiyun.utils.call;
import com.eltevan.caiyun.view.LocalStorage;
import com.eltevan.caiyun.view.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is spread across the bound views, the three fixed file paths and the shared
 * fileCropUri/imageUri pair that links a camera launch to its result.
 */
public class ManualCertificationActivity extends BaseaActivity {

    /**
     * Shows the "authenticating_id" extra passed in the starting Intent.
     */
    @BindView(R.id.sm_t)
    TextView textView3;
    @BindView(R.id.manual_name)
    EditText manualName;
    @BindView(R.id.manual_hm)
    EditText manualHm;
    @BindView(R.id.manual_zm)
    ImageView manualZm;
    @BindView(R.id.manual_fm)
    ImageView manualFm;
    @BindView(R.id.manual_sc)
    ImageView manualSc;
    @BindView(R.id.manual_dh)
    LinearLayout manualDh;
    @BindView(R.id.manual_sq)
    Button manualSq;
    /**
     * Filled in onCreate from the "tel_mobile" value in LocalStorage.
     */
    @BindView(R.id.manual_tel)
    TextView manualTel;


    //拍照的请求码
    private  static final int CODE_CAMERA_REQUEST1 = 1;
    /**
     * There is one camera code per photo: 1 is the front, 2 is the back and 3 is the hand-held
     * photo. onActivityResult tells the three flows apart by these codes.
     */
    private  static final int CODE_CAMERA_REQUEST2 = 2;
    private  static final int CODE_CAMERA_REQUEST = 3;
    //裁剪的请求码
    private static final int CODE_RESULT_REQUEST1 = 14;
    /**
     * Crop codes pair with the camera codes: 1→14, 2→24 and 3→4. Each crop result updates a
     * different ImageView.
     */
    private static final int CODE_RESULT_REQUEST2 = 24;
    private static final int CODE_RESULT_REQUEST = 4;

    /**
     * All three photo buttons share this code. The permission callback therefore works out which
     * photo was wanted by comparing fileCropUri with one and two.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 0X03;


    /**
     * URI the camera writes to. It is a file URI below Android N and a FileProvider content URI
     * from N on. It is also the crop input.
     */
    Uri imageUri;
    //为了存放裁剪后的图片
    private Uri cropImageUri;
    /**
     * Target file of the most recent photo tap. The camera, permission and crop callbacks all read
     * it, so it must not change between a launch and its result.
     */
    private File fileCropUri;
    /**
     * Created in onCreate on the UI thread, so worker-thread messages end up in toasts and
     * activity starts on the UI thread.
     */
    public Handler mHandler;
    /**
     * Output size passed to the crop step, together with a 1:1 aspect argument.
     */
    private static final int OUTPUT_X = 880;
    private static final int OUTPUT_Y = 480;
    /**
     * These paths are built the same way as the files in onViewClicked. That lets the permission
     * callback match fileCropUri against them and lets submit check the same files.
     */
    private String one = Environment.getExternalStorageDirectory().getPath()+"/TCM/one.jpg";
    private String two = Environment.getExternalStorageDirectory().getPath()+"/TCM/two.jpg";
    private String picPath = Environment.getExternalStorageDirectory().getPath()+"/TCM/three.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_certification);
        ButterKnife.bind(this);
        Intent intent = getIntent();

        String id=  intent.getStringExtra("authenticating_id");
        // A missing extra gives null, and the TextView then shows empty text.
        textView3.setText(id);
        String tel_mobile = (String) LocalStorage.get("tel_mobile");
        manualTel.setText(tel_mobile);
        manualSc.setImageResource(R.mipmap.shou);
        // The handler's message codes are 404 and 888 (not sent from this class), 2 (the upload
        // reply) and 5 to 9 (submit-validation failures).
        mHandler= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 404:
                        ToastUtils.showShort(ManualCertificationActivity.this, "请求失败,网络异常");
                        break;
                    case 2:
                        try {
                            // msg.obj is turned into a String and parsed as JSON. Both "code" and
                            // "msg" are required, and if either is missing the catch shows the
                            // data-error toast.
                            JSONObject json = new JSONObject(String.valueOf(msg.obj));
                            String code = json.getString("code");
                            String msg2 = json.getString("msg");
                            if (code.equals("success")) {
                                // getJSONObject throws if "data" is missing or is not an object.
                                // In that case a "success" reply falls into the catch and the user
                                // sees the data-error toast instead of moving on.
                                json.getJSONObject("data");
                                ToastUtils.showShort(ManualCertificationActivity.this, msg2);
                                Intent intent = new Intent(ManualCertificationActivity.this, AuthenticatingActivity.class);
                                // Passes "1" as the authenticating_id extra to the next screen.
                                intent.putExtra("authenticating_id", "1");
                                startActivity(intent);
                            } else if (code.equals("logged_expired")) {
                                //登录失效
                                ToastUtils.showShort(ManualCertificationActivity.this, msg2);
                                // Clears the stored token before the login screen opens, so later
                                // requests cannot reuse the expired session.
                                LocalStorage.removeItem("phone_token");
                                Intent intent = new Intent(ManualCertificationActivity.this, EnterActivity.class);
                                startActivity(intent);
                            } else if (code.equals("fail")) {
                                // "fail" and "not_logged" only show the server message. Any other
                                // code is silently ignored.
                                ToastUtils.showShort(ManualCertificationActivity.this, msg2);
                            } else if (code.equals("not_logged")) {
                                ToastUtils.showShort(ManualCertificationActivity.this, msg2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showShort(ManualCertificationActivity.this, "请求失败,数据异常");
                        }
                        break;
                    case 888:
                        // Assumes the sender put a String in obj; any other type throws
                        // ClassCastException here.
                        String ret = (String) msg.obj;
                        ToastUtils.showShort(ManualCertificationActivity.this, ret);
                        break;
                    // Codes 5 to 9 come from the submit thread in field order, and only the first
                    // failing check is reported.
                    case 5:
                        //请输入名字
                        ToastUtils.showShort(ManualCertificationActivity.this, "请输入名字");
                        break;
                    case 6:
                        //请输入身份证号码
                        ToastUtils.showShort(ManualCertificationActivity.this, "请输入身份证号");
                        break;
                    case 7:
                        //请输入身份证正面照
                        ToastUtils.showShort(ManualCertificationActivity.this, "请上传身份证正面照片");
                        break;
                    case 8:
                        //请输入身份证反面照
                        ToastUtils.showShort(ManualCertificationActivity.this, "请上传身份证反面照片");
                        break;
                    case 9:
                        //请输入手持身份证照
                        ToastUtils.showShort(ManualCertificationActivity.this, "请上传手持身份证照片");
                        break;
                }
            }
        };


    }
    @Override
    protected void onResume() {
        super.onResume();
        // The page start and end calls use the same page name "21", so the statistics pair each
        // resume with its pause.
        StatService.onResume(this);
        //页面采集的统计
        StatService.onPageStart(this, "21");
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        StatService.onPageEnd(this, "21");
    }
    public void goback(View view) {
        finish();
    }
    public  String getTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * One handler serves all five clickable views. The three photo cases differ only in file name
     * and camera request code.
     */
    @OnClick({R.id.manual_zm, R.id.manual_fm, R.id.manual_sc,R.id.manual_dh,R.id.manual_sq})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.manual_fm:
                // fileCropUri is set before the permission check. If permission has to be
                // requested, onRequestPermissionsResult reuses it to continue with the photo the
                // user tapped.
                fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TCM/two.jpg");
                // The camera opens only when both CAMERA and READ_EXTERNAL_STORAGE are already
                // granted. Otherwise both are requested.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    if (hasSdcard()) {
                        imageUri = Uri.fromFile(fileCropUri);
                        // From Android N on, the camera needs a content URI, and the authority
                        // must match the FileProvider declared in the manifest.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(ManualCertificationActivity.this,
                                    "com.eltevan.caiyun.fileprovider", fileCropUri);//通过fileProvider创建一个content类型的Uri
                        }
                        PhotoUtils.takePicture(ManualCertificationActivity.this, imageUri, CODE_CAMERA_REQUEST2);
                    } else {
                        ToastUtils.showShort(this, "设备没有SD卡！");
                    }
                } else {
                    //权限请求
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // The rationale check looks only at CAMERA. The request below is made
                        // whether or not the toast is shown.
                        ToastUtils.showShort(this, "您已经拒绝过一次");
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST_CODE);

                }
                break;
            case R.id.manual_sc:
                fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TCM/three.jpg");
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    if (hasSdcard()) {
                        imageUri = Uri.fromFile(fileCropUri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(ManualCertificationActivity.this,
                                    "com.eltevan.caiyun.fileprovider", fileCropUri);//通过fileProvider创建一个content类型的Uri
                        }
                        PhotoUtils.takePicture(ManualCertificationActivity.this, imageUri, CODE_CAMERA_REQUEST);
                    } else {
                        ToastUtils.showShort(this, "设备没有SD卡！");
                    }
                } else {
                    //权限请求
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        ToastUtils.showShort(this, "您已经拒绝过一次");
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST_CODE);

                }
                break;
            case R.id.manual_dh:
                // Hands the phone-contact action to the call helper.
                new call(this).call();
                break;
            case R.id.manual_zm:
                fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TCM/one.jpg");
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    if (hasSdcard()) {
                        imageUri = Uri.fromFile(fileCropUri);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            imageUri = FileProvider.getUriForFile(ManualCertificationActivity.this,
                                    "com.eltevan.caiyun.fileprovider", fileCropUri);//通过fileProvider创建一个content类型的Uri
                        }
                        PhotoUtils.takePicture(ManualCertificationActivity.this, imageUri, CODE_CAMERA_REQUEST1);
                    } else {
                        ToastUtils.showShort(this, "设备没有SD卡！");
                    }
                } else {
                    //权限请求
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        ToastUtils.showShort(this, "您已经拒绝过一次");
                    }
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST_CODE);

                }
                break;
            case R.id.manual_sq:
                // Validation and upload run off the UI thread. Every result, including validation
                // errors, goes back through mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UploadFile_image uploadFile_image = new UploadFile_image();
                        String version = "v1";
                        String _client_type = "Android";
                        String _time = getTime();
                        String idNumber2 = null;
                        String idName2 = null;
                        String _token2 = (String) LocalStorage.get("phone_token");
                        String idName = manualName.getText().toString();
                        // getText().toString() does not return null, so in practice only the
                        // empty-string check matters. Whitespace-only input passes.
                        if (idName != null && !"".equals(idName)) {
                            idName2 = idName;
                        } else {
                            //请输入名字
                            mHandler.sendEmptyMessage(5);
                            return;
                        }
                        String idNumber = manualHm.getText().toString();
                        if (idNumber != null && !"".equals(idNumber)) {
                            idNumber2 = idNumber;
                        } else {
                            //请输入身份证号码
                            mHandler.sendEmptyMessage(6);
                            return;
                        }
                        // The only check on each photo is that its file exists on storage. The
                        // front, back and hand-held photos are checked in that order.
                        if (one != null && new File(one).exists()) {

                        } else {
                            //请输入身份证正面照
                            mHandler.sendEmptyMessage(7);
                            return;
                        }
                        if (two != null && new File(two).exists()) {

                        } else {
                            //请输入身份证反面照
                            mHandler.sendEmptyMessage(8);
                            return;
                        }
                        if (picPath != null && new File(picPath).exists()) {

                        } else {
                            //请输入手持身份证照
                            mHandler.sendEmptyMessage(9);
                            return;
                        }
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        paramsMap.put("id_name", idName2);
                        paramsMap.put("id_number", idNumber2);
                        paramsMap.put("_version", version);
                        paramsMap.put("_client_type", _client_type);
                        paramsMap.put("_token", _token2);
                        paramsMap.put("_time", _time);
                        // The map is replaced by the one HttpView.sortMapByKey returns. The
                        // signature below depends on that map's iteration order.
                        paramsMap = HttpView.sortMapByKey(paramsMap);
                        String sourceMd5_sign_token = "";
                        List<Map<String, String>> list2 = new ArrayList<>();
                        list2.add(paramsMap);
                        // The list holds one map, so the loop runs once. Values are joined with no
                        // separator, and a null token becomes "null". For example, values
                        // "A","1","v1" give "A1v1…".
                        for (Map<String, String> stringStringMap : list2) {
                            Iterator<String> iterator = stringStringMap.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                String value = stringStringMap.get(key);
                                sourceMd5_sign_token += value;
                            }
                        }
                        // The salt is appended after the joined values, and the result is turned
                        // into bytes with the platform default charset for hashing.
                        String MD5_sign = sourceMd5_sign_token + "SIGN_SALT_PLACEHOLDER";
                        String sign = MD5.getMD5(MD5_sign.getBytes());
                        // _sign is added only after hashing, so it is not part of its own input.
                        paramsMap.put("_sign", sign);
                        // The keys are the upload form field names, and each maps to a local file
                        // path for UploadFile_image to read.
                        final Map<String, String> imag = new HashMap<String, String>();
                        imag.put("idcard_front_photo", one);
                        imag.put("idcard_back_photo", two);
                        imag.put("living_photo", picPath);
                        String versionCode_pmu = (String) LocalStorage.get("versionCode_pmu");
                        // A null versionCode_pmu makes getStrFromUniCode throw
                        // NullPointerException on this worker thread.
                        String enddpoint = getStrFromUniCode(versionCode_pmu);
                        String Url = System.getProperty("caiyun.server", "https://service.example") + "/api/verify/identity_apply?";
                        // The what value 2 is the code that mHandler's case 2 handles as the
                        // server reply.
                        uploadFile_image.oploadFile(Url, paramsMap, imag, mHandler, 2, enddpoint);

                    }
                }).start();


                break;

        }
    }
    /**
     * Leaves characters up to 255 unchanged and percent-encodes every other character as its UTF-8
     * bytes in uppercase hex. For example, "a中" becomes "a%E4%B8%AD".
     */
    String getStrFromUniCode(String unicode) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < unicode.length(); i++) {
            char c = unicode.charAt(i);
            if ((0 <= c) && (c <= 255)) {
                sb.append(c);
            } else {
                byte[] b;
                try {
                    // If encoding throws, the character turns into zero bytes and is dropped from
                    // the output.
                    b = Character.toString(c).getBytes("utf-8");
                } catch (Exception ex) {
                    System.out.println(ex);
                    b = new byte[0];
                }
                for (int j = 0; j < b.length; j++) {
                    // Java bytes are signed. For example, 0xE4 reads as -28, and adding 256
                    // restores 228, which becomes "E4".
                    int k = b[j];
                    if (k < 0) {
                        k += 256;
                    }
                    // Multi-byte UTF-8 bytes are all at least 0x80, so each always gives exactly
                    // two hex digits after the '%'.
                    sb.append("%" + Integer.toHexString(k).toUpperCase());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns true only for MEDIA_MOUNTED, so read-only or removed storage counts as no SD card.
     */
    public static boolean hasSdcard() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Each camera result starts a crop of the same file. Each crop result loads the file and shows
     * it in the ImageView that belongs to its code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_CAMERA_REQUEST:
                // A cancelled or failed camera shot stops here without cropping. Any earlier file
                // at that path is left as it was.
                if (resultCode != RESULT_OK) break;
                // The crop output is a plain file URI for fileCropUri, while the input is
                // imageUri, so the cropped image overwrites the photo file.
                cropImageUri = Uri.fromFile(fileCropUri);
                PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
                break;
            // Crop results do not check resultCode. A null bitmap leaves the ImageView unchanged.
            case CODE_RESULT_REQUEST:
                Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                if (bitmap != null) {
                    manualSc.setImageBitmap(bitmap);
                }
                break;
            case CODE_CAMERA_REQUEST1:
                if (resultCode != RESULT_OK) break;

                cropImageUri = Uri.fromFile(fileCropUri);
                PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST1);

                break;
            case CODE_RESULT_REQUEST1:
                Bitmap bitmap1 = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                if (bitmap1 != null) {
                    manualZm.setImageBitmap(bitmap1);
                }
                break;
            case CODE_CAMERA_REQUEST2:
                if (resultCode != RESULT_OK) break;
                cropImageUri = Uri.fromFile(fileCropUri);
                PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST2);
                break;

            case CODE_RESULT_REQUEST2:
                Bitmap bitmap2 = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                if (bitmap2 != null) {
                    manualFm.setImageBitmap(bitmap2);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Handles only CAMERA_PERMISSIONS_REQUEST_CODE. On a grant it continues the photo that was
     * tapped, using the fileCropUri set before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==CAMERA_PERMISSIONS_REQUEST_CODE){
            // Only the first result, CAMERA, is checked. READ_EXTERNAL_STORAGE may still have been
            // denied here.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if (hasSdcard()) {
                    imageUri = Uri.fromFile(fileCropUri);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(ManualCertificationActivity.this,
                                "com.eltevan.caiyun.fileprovider", fileCropUri);//通过fileProvider创建一个content类型的Uri
                    }
                    // The camera code is chosen by path: one.jpg gives 1, two.jpg gives 2, and any
                    // other path, including three.jpg, gives 3.
                    PhotoUtils.takePicture(ManualCertificationActivity.this, imageUri, fileCropUri.getPath().equals(one) ? CODE_CAMERA_REQUEST1 : fileCropUri.getPath().equals(two) ? CODE_CAMERA_REQUEST2 : CODE_CAMERA_REQUEST);
                } else {
                    ToastUtils.showShort(this, "设备没有SD卡！");
                }
            }else {
                ToastUtils.showShort(this, "请允许打开相机！！");
            }

        }
    }
}
