/*
 * Lets the user find PCs and pick one to connect to. A worker thread runs the application's PC
 * search while pichandler, on the main thread, shows a progress dialog and closes it afterwards.
 * When the search is done, the handler builds one PCDevice per found address and shows the list;
 * if nothing was found, it shows a notice instead. On Connect, the chosen PC's IP is stored in the
 * application and the PC resource screen starts with the TV device and list that launch stored
 * statically. Message numbers fix the order: 1 shows the dialog, 2 closes it and builds the list,
 * 3 displays it.
 */
package syvovio.zk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import syvovio.zk.SyvovioApplication;
import syvovio.zk.R;
import syvovio.zk.adapter.ResourceShareDeviceRowAdapter;
import syvovio.zk.device.Device;
import syvovio.zk.device.PCDevice;

import dalvik.system.VMRuntime;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceShareDeviceActivity extends Activity {

    private SimpleAdapter adapter;
    private List<Map<String, Object>> list;
    private int resDrawable;
    private int balanceIndex = 0;
    private ListView mListView;
    private ResourceShareDeviceRowAdapter radapter;
    /**
     * These are static so launch can hand them over before the activity exists. Each instance
     * reads the values from the most recent launch call.
     */
    private static Device mCurrentTV;
    private static List<Device> listDevice;
    private ImageButton mConnect, mCancel;

    private Device mCurrentPC;
    public Map<String, Integer> map;

    /**
     * The arguments are kept in static fields, not in the Intent, so they must be set before
     * startActivity creates the screen.
     */
    public static void launch(Context context, Device current,
            List<Device> listdevice) {
        listDevice = listdevice;
        mCurrentTV = current;
        Intent intent = new Intent(context, ResourceShareDeviceActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VMRuntime.getRuntime()
                .setTargetHeapUtilization(
                        ((SyvovioApplication) getApplication()).TARGER_HEAP_UTILIZATION);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.resource_share_device_layout);
        mListView = (ListView) findViewById(R.id.listview);
        mConnect = (ImageButton) findViewById(R.id.btConnect);
        mCancel = (ImageButton) findViewById(R.id.btCancel);

        mConnect.setOnClickListener(new myOnClickListener());
        mCancel.setOnClickListener(new myOnClickListener());
        // The search starts once the buttons and list exist, and its results arrive later through
        // pichandler.
        waitforpc();
    }

    /**
     * A new selection map is given to the row adapter on each call. A transparent cache colour hint keeps
     * the list background visible while it scrolls.
     */
    private void pc_display() {
        map = new HashMap<String, Integer>();
        radapter = new ResourceShareDeviceRowAdapter(
                ResourceShareDeviceActivity.this, mPCDeviceList, mListView, map);

        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setAdapter(radapter);

    }

    /**
     * pcAutoSearch blocks the worker thread. Messages 1 and 2 are sent around it, so the dialog
     * appears before the search and is closed after it, on the thread that owns pichandler.
     */
    private void waitforpc() {
        new Thread() {
            @Override
            public void run() {
                Message msg = pichandler.obtainMessage(1);
                pichandler.sendMessage(msg);
                ((SyvovioApplication) getApplication()).pcAutoSearch();
                msg = pichandler.obtainMessage(2);
                pichandler.sendMessage(msg);

            }
        }.start();
    }

    private ProgressDialog progDialog = null;

    /**
     * The handler is created during construction on the main thread, so handleMessage runs there.
     * Messages from one thread are handled in the order they were sent, so case 1 sets progDialog
     * before case 2 dismisses it.
     */
    final Handler pichandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                progDialog = ProgressDialog.show(
                        ResourceShareDeviceActivity.this, "扫描pc", "正在扫描,请稍候!");
                progDialog.setCancelable(true);
                break;
            case 2:
				// 取消显示进度对话框
                progDialog.dismiss();
				// This reads the results that the search left in the application object.
				pcautosearchlist();
                
                break;
            case 3:
                pc_display();
                break;
            default:
                break;
            }
        }

    };
    public ArrayList<String> pcips = null;
    public ArrayList<String> pcnames = null;
    List<Device> mPCDeviceList;
    Socket socketpc = null;
    String pcremoteaddr = null;

    /**
     * pcips and pcnames are read by the same index, so they must be the same length and in the
     * same order. If the search found nothing, only the dialog is shown (unless the screen was
     * closed meanwhile) and mPCDeviceList is not rebuilt.
     */
    private void pcautosearchlist() {
        pcips = ((SyvovioApplication) getApplication()).pcips;
        pcnames = ((SyvovioApplication) getApplication()).pcnames;
        int pci = this.pcips.size();
        if (pci != 0) {
            String pcipadr[] = new String[pci];
            String pclist[] = new String[pci];
            // keep only the last part of each address for the display name
            for (int j = 0; j < pci; j++) {
                pcipadr[j] = this.pcips.get(j);
                int index = pcipadr[j].lastIndexOf(".");
                pcipadr[j] = pcipadr[j].substring(index + 1);
            }
            mPCDeviceList = new ArrayList<Device>();

            for (int i = 0; i < pci; i++) {
                Device pcdevice = new PCDevice();
                // The name shown is the PC name followed by the kept part in brackets, for example
                // name[23]. The full address becomes the device IP.
                pclist[i] = pcnames.get(i) + "[" + pcipadr[i] + "]";
               pcdevice.setDeviceName(pclist[i]);
               pcdevice.setDeviceIP(pcips.get(i));
                mPCDeviceList.add(pcdevice);
            }

            // The list is shown through message 3, so the adapter is set only after this handler
            // call returns.
            Message msg = pichandler.obtainMessage(3);
            pichandler.sendMessage(msg);

        } else if (!isFinishing()) { // the screen may have been closed during the search
            info();
        }

    }

    private void info() {
        // show the dialog
        String downAddr = "PC客户端下载地址："
                + "http://downloads.example/pc/ZKsetup.exe";
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setIcon(R.drawable.logo)
                .setMessage("未搜索到pc" + "\n请检查pc客户端是否安装和运行" + "\n" + downAddr)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();

    }

    @SuppressWarnings("unused")
    private class myOnClickListener implements View.OnClickListener {

        @Override
		public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btConnect:
               boolean bRet=false;
                // If several rows have mState 1, the loop goes on and the last one wins. If none
                // has it, nothing happens and the screen stays open.
                for (int i = 0; mPCDeviceList != null && i < mPCDeviceList.size(); i++) {
                    if (mPCDeviceList.get(i).mState==1) {

                        pcremoteaddr = mPCDeviceList.get(i).getDeviceIP();
                        Log.i("remoteaddr00", pcremoteaddr);
                       bRet=true; 
                    }

                }
                if(bRet)
                {
                    ((SyvovioApplication) getApplication()).currentPcIp = pcremoteaddr;
                   ResourceShareMainPCActivity.launch(ResourceShareDeviceActivity.this,
                           mCurrentTV, mCurrentPC, listDevice);
                    ResourceShareDeviceActivity.this.finish();
                }
                break;
            case R.id.btCancel:
                ResourceShareDeviceActivity.this.finish();
                break;

            default:
                break;
            }

        }

    }

}
