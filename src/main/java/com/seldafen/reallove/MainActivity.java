/*
 * Main answer screen: the user types a reply, which is sent to the connected server as
 * "<id>|<answer>|\n" through the RemoteControl singleton. On creation it reads the user ID and
 * text size from default preferences and registers for preference changes and for the "CONNECTED"
 * broadcast. It starts a ServerDetector only when RemoteControl is not already connected. A
 * connect broadcast updates the server label and opens the user ID dialog, which is deferred to
 * onResume if the activity is paused. A hold-to-repeat backspace button is driven by delayed
 * Handler messages.
 */
package com.seldafen.reallove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seldafen.utils.Utils;

public class MainActivity extends FragmentActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
		TextView.OnEditorActionListener, View.OnTouchListener {
	
	/**
	 * Drives repeated backspace. Each ON_BACKSPACE message erases one character and posts the next
	 * one 50 ms later, so the loop runs until onTouchBackSpace removes the pending messages. Other
	 * message codes return false and fall through to the Handler's own handling.
	 */
	private class MyHandlerCallback implements Handler.Callback {
		public final static int ON_BACKSPACE = 0;
		private MainActivity parent;
		
		public MyHandlerCallback(MainActivity mainActivity) {
			this.parent = mainActivity;
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean consumed = false;
			
			if (msg.what == ON_BACKSPACE) {
				parent.erasePrevCharInAnswerEditText();

				// 반복 메시지 전송
				parent.handler.sendEmptyMessageDelayed(ON_BACKSPACE, 50);
				consumed = true;
			}
			
			return consumed;
		}		
	}
	
	/**
	 * Runs onServerConnected for each "CONNECTED" broadcast, such as the one ConnectActivity sends
	 * after a successful authentication.
	 */
	class ServerConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onServerConnected(intent);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	// 서버 연결 및 명령어 전송
	private RemoteControl remoteControl = RemoteControl.getInstance();
	
	// 설정값 관리
	private SharedPreferences prefs;
	
	// 서버 연결 정보
	private TextView serverTextView;
	
	// 연결 후 UserIDDialog를 즉시 호출하지 않기 위한 변수
	private boolean resumeState;

	// 서버 검색기
	private ServerDetector serverDetector;
	
	// 백스페이스 버튼 눌림, 눌려진 상태 이벤트 처리
	private Handler handler; // 처리기
	
	// 서버 접속 시 브로드캐스트 메시지 수신기
	private ServerConnectReceiver serverConnectReceiver;	

	// UI 상태에 따른 변경 가능한 데이터
	private boolean showUserIdDialogFlag;
	private EditText answerEditText;
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	// SharedPreferences 값 읽기
	// 키가 없는 경우 기본값이 사용됨
	
	private String id;
	private String getId() {
		return id;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main); // 화면 XML 지정

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // initDefaultParameters must come first, because it creates the handler and loads prefs
        // and id, which initUI and updateTitle read. The detector is started last, once the UI and
        // receiver are set up.
        initDefaultParameters();
        initRemoteControl();
        initServerConnectReceiver();
        initUI();
        updateTitle();
        
        initServerDetector();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// resumeState is true only between onResume and onPause. A connection reported while
    	// ConnectActivity is in front leaves showUserIdDialogFlag set instead. The first resume
    	// after that clears the flag and shows the dialog once, when this screen is visible again.
    	resumeState = true; 

    	// 접속 후 최초 실행 시에만 UserIdDialog를 실행하기 위한 플래그
    	if (showUserIdDialogFlag) {
    		showUserIdDialogFlag = false;
    		showUserIdDialog();
    	}
    }
    
    @Override
    protected void onPause() {
    	resumeState = false;
    	
    	super.onPause();
    }
    
    //////////////////////////////////////////////////////////////////////////////////    
  
    private void initDefaultParameters() {
    	// 이벤트 처리기 생성
    	handler = new Handler(new MyHandlerCallback(this));
		
    	// 설정값 읽기
    	// 설정값이 변경되면 onSharedPreferenceChanged로 전달됨
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// id stays null when no ID was ever saved. Later changes read "" as the default instead.
		id = prefs.getString(Constant.KEY_USER_ID, null);
		
		showUserIdDialogFlag = false;
    }
	
	/**
	 * With ID "user1", the title becomes the app name, " - ", then makeIdText's text. A null or
	 * empty ID shows the bare app name.
	 */
	private void updateTitle() {
		String title		= getResources().getString(R.string.app_name);
		String id			= getId();
		
		StringBuilder sb	= new StringBuilder(title);

		if ((id != null) && (id.length() > 0)) {
			sb.append(" - ");
			sb.append(makeIdText(id));
		}
		
		setTitle(sb.toString());
	}
	
	private void initRemoteControl() {
		remoteControl.initialize(this);
	}
	
	private void initServerConnectReceiver() {
		serverConnectReceiver = new ServerConnectReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("CONNECTED");
		
    	registerReceiver(serverConnectReceiver, filter);
	}
	
	private void initServerDetector() {
		// Detection is skipped when remoteControl is already connected.
		if (remoteControl.getState() != RemoteControl.STATE_CONNECTED) {
			serverDetector = ServerDetector.getInstance();
			serverDetector.initialize(this);
			serverDetector.run();
		}
	}
	
	private void initUI()  {
		initButtons();
		
		serverTextView	= findViewById(R.id.server_textview);
		answerEditText 	= findViewById(R.id.answer_edittext);

		// 화면에 표시되는 글자 크기 설정
		String size = prefs.getString(Constant.KEY_ANSWER_TEXTSIZE, Constant.KEY_ANSWER_TEXTSIZE_DEFAULT);
		setTextSizeToEditText(answerEditText, size);
		
		// 키보드 전송 동작 처리
		answerEditText.setOnEditorActionListener(this);
		// EditText에 포커스를 줌
		answerEditText.requestFocus();

		// 키패드를 EditText 포커스와 관련없이 항상 표시하기 위해 설정함
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void setTextSizeToEditText(EditText editText, String size) {
		
		// The applied size is read from preferences by Utils.getIntFromPrefs. Anything outside
		// 0..50 is replaced by the default 16, so a stored "80" shows as 16.
		int sizeNumber = Utils.getIntFromPrefs(prefs, Constant.KEY_ANSWER_TEXTSIZE, Constant.KEY_ANSWER_TEXTSIZE_DEFAULT);
		
		if ((sizeNumber < 0) || (sizeNumber > 50)) {
			sizeNumber = Integer.parseInt(Constant.KEY_ANSWER_TEXTSIZE_DEFAULT);
		}
		
		editText.setTextSize(sizeNumber);
	}

	private void initButtons() {
		int btnIDs[] = {R.id.send_button, R.id.finish_button};
		
		for (int i = 0; i < btnIDs.length; i++) {
			Button button = findViewById(btnIDs[i]);
			
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		
		Button backSpaceButton = findViewById(R.id.back_space_button);
		
		if (backSpaceButton != null) {
			backSpaceButton.setOnTouchListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// 설정값(SharedPreferences) 변경 처리 콜백
		
		if (key.equals(Constant.KEY_USER_ID)) {
			// Reads with "" as the default, so an ID that is no longer stored gives an empty id
			// and a title without the suffix.
			id = prefs.getString(key, "");
			updateTitle();
		}
		else if (key.equals(Constant.KEY_ANSWER_TEXTSIZE)) {
			String textSize = prefs.getString(key, Constant.KEY_ANSWER_TEXTSIZE_DEFAULT);
			setTextSizeToEditText(answerEditText, textSize);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases the RemoteControl and unregisters the preference listener and the broadcast
		// receiver registered in onCreate. The receiver must be unregistered here, or it outlives
		// the activity.
		remoteControl.deinitialize();
		
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
				
		unregisterReceiver(serverConnectReceiver);

		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed	= true;
		
		int id				= item.getItemId();

		switch (id) {
		case R.id.id_setting_menu	: showUserIdDialog		(); break;
		case R.id.connect_menu		: startConnectActivity	(); break;
		case R.id.setting_menu		: startSettingsActivity	(); break;
		// Unhandled items return false so the framework can pass them on.
		default						: consumed = false;
		}

		return consumed;
	}
	
	//////////////////////////////////////////////////////////////
	// 버튼 눌림 처리
	
	// UserID 설정 대화상자 호출
	private void showUserIdDialog() {
		UserIdDialogFragment userIdDialog = new UserIdDialogFragment();
		userIdDialog.setParent(this);
		userIdDialog.show(getSupportFragmentManager(), "UserIdDialogFragment");
	}

	// Resume 상태가 아닐 때 UserIdDialog 표시를
	// onResume 시점까지 연기하기 위한 플래그 설정
	protected void setShowUserIdDialogFlag(boolean showUserIdDialogFlag) {
		this.showUserIdDialogFlag = showUserIdDialogFlag;		
	}
	
	private void startConnectActivity() {
    	// 접속 Activity 호출
    	Intent intent = new Intent(this, ConnectActivity.class);
    	this.startActivityForResult(intent, 0);
	}
	
	private void startSettingsActivity() {
    	// 설정(Preference) Activity 호출
    	Intent intent = new Intent(this, SettingsActivity.class);
    	this.startActivityForResult(intent, 0);		
	}
	
	//////////////////////////////////////////////////////////////////
	// 버튼 클릭 이벤트 처리

	@Override
	public void onClick(View v) {
	    int id = v.getId();

	    switch (id) {
	    case R.id.send_button	: onSendAnswer();	break; // 전송 버튼
	    case R.id.finish_button	: finish();			break; // 종료 버튼 -> 어플 종료
	    }
	}
	
	/**
	 * The trimmed text decides the path. Blank input shows the no-answer toast, and a null or
	 * empty ID shows the undefined-ID toast; in both cases nothing is sent and the field keeps its
	 * text. Otherwise the formatted message is sent, echoed in a toast, and the field is cleared.
	 */
	private void onSendAnswer() { 
		String answer 		= answerEditText.getText().toString().trim();
		
		if (answer.length() == 0) {
			toastShort(makeNoAnswer());
		}
		else if ((id == null) || (id.length() == 0)) {
			String message	= getResources().getString(R.string.undefined_id);
			toastShort(message);
		}
		else {
			String text 	= makeAnswerMessage(id, answer);
			remoteControl.sendText(text);

			toastAnswer(answer);
			answerEditText.setText("");
		}
	}
	
	///////////////////////////////////////////////////////////
		
	private String makeNoAnswer() {
		return getResources().getString(R.string.no_answer);
	}

	/**
	 * For "yes", the toast reads "yes" in double quotes, a space, then the postfix string.
	 */
	private void toastAnswer(String answer) {
		String postfix			= getResources().getString(R.string.send_toast_postfix);
		StringBuilder sb 		= new StringBuilder();
		
		sb.append("\"");		
		sb.append(answer);
		sb.append("\"");
		sb.append(" ");		
		sb.append(postfix);
		
		toastShort(sb.toString());
	}
	
	private void toastShort(String message) {
		Utils.toastShort(this, message);
	}
	
	/**
	 * For ID "user1" and answer "yes", the result is "user1|yes|\n".
	 */
	private String makeAnswerMessage(String id, String answer) {
		// 서버로 전송할 명령어를 조합한다
		// <ID> | <응답메시지> | \n
		// Delimiter : "|" 로 구간을 나누고 "\n" 으로 명령어의 끝을 표시함
		
		StringBuilder sb 	= new StringBuilder();

		sb.append(id);
		sb.append("|");
		sb.append(answer);
		sb.append("|");
		sb.append("\n");
		
		return sb.toString();
	}

	private String makeIdText(String id) {
		String text;

		Resources res		= getResources();
		
		// An ID that Utils.isIdInvalid rejects is shown as the undefined-ID text. Otherwise the ID
		// is followed by a space and the encouragement label.
		if (Utils.isIdInvalid(id)) {
			text			= res.getString(R.string.undefined_id);
		}
		else {
			String label	= res.getString(R.string.encouragement);
			text			= id + " " + label; 
		}
		
		return text;
	}
	
	/////////////////////////////////////////////////
	// 키보드(IME) 전송 버튼 처리
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent evt) {
		// Sends on the IME send action, or on an Enter key release when the action is IME_NULL.
		// Checking only ACTION_UP means one Enter press sends once. Returning true consumes every
		// editor action, including ones that do nothing here.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			onSendAnswer();
		}
		else if (actionId == EditorInfo.IME_NULL) {
			if (evt != null) {
				int action = evt.getAction();
				int keyCode = evt.getKeyCode();
				
				if ((action == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					onSendAnswer();
				}
			}
		}
		
		// true : 이 콜백에서 이벤트 처리를 끝냄
		return true;
	}
	
	///////////////////////////////////////////////////////////////
	// BackSpace 버튼 눌림, 눌려진 상태 처리기

	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		int id = v.getId();
		
		if (id == R.id.back_space_button) {
			onTouchBackSpace(evt);
		}

		// Returns false so the button still receives its normal touch handling after this
		// listener.
		return false;
	}
	
	private void onTouchBackSpace(MotionEvent evt) {
		int action = evt.getAction();
		
		switch (action) {
		// The first character is erased at once. Repetition starts only if the press lasts 500 ms,
		// then continues every 50 ms, so holding for one second erases the first character plus
		// about eleven more.
		case MotionEvent.ACTION_DOWN	:
			erasePrevCharInAnswerEditText();
			// 일정 시간동안 눌린 상태가 지속되면 반복 메시지 처리
			handler.sendEmptyMessageDelayed(MyHandlerCallback.ON_BACKSPACE, 500);			
			break;
		case MotionEvent.ACTION_UP		:
		// Cancel is treated like release, so the repeat loop also stops when the gesture is
		// cancelled.
		case MotionEvent.ACTION_CANCEL	:
			// 버튼 반복 이벤트 중지
			handler.removeMessages(MyHandlerCallback.ON_BACKSPACE);
			break;
		}
	}	
	
	private void erasePrevCharInAnswerEditText() {
		Editable editable = answerEditText.getText();
		int length = editable.length();
		
		// Empty text is left alone, so the repeat loop can keep running after the field empties
		// without error.
		if (length > 0) {
			editable.delete(length - 1, length);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// 대화상자 종료

	public void onUserInputDialogDestroy() {
		// EditText 포커스를 설정함
		answerEditText.requestFocus();		
	}		
	
	//////////////////////////////////////////////////////////////////////////////////////////	
	// 서버에 접속된 경우 접속 정보를 표시
	
	private void onServerConnected(Intent intent) {
		String packageName	= getPackageName();
		String ip			= intent.getStringExtra(packageName + ".ip");
		
		String label		= getResources().getString(R.string.server_label);

		// The label is joined directly to the ".ip" extra read under this package's prefix,
		// matching the extras ConnectActivity puts on the broadcast.
		serverTextView.setText(label + ip);
		
		// Resume 상태이면 사용자 ID 대화상자를 바로 표시하고,
		// 아니면 onResume 시점까지 연기함
		if (resumeState) {
			showUserIdDialog();
		}
		else {
			setShowUserIdDialogFlag(true);
		}
	}	
}
