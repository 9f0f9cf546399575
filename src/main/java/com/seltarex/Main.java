/*
 * Scans a QR code through the ZXing scanner, decrypts its contents and shows the card details they
 * hold. A tap on the scan button starts the scan, and the result comes back through
 * onActivityResult. That method passes the scanned text to decryptPayload and the decrypted text
 * to buildIdDetails, then fills the message view. decryptPayload splits a Base64 payload into
 * salt, length, password, IV and ciphertext, derives an AES key with PBKDF2 and decrypts in CBC
 * mode. Any exception along that path is caught and replaced by a fixed help message.
 */
package com.seltarex;

import org.apache.commons.lang3.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The activity is its own click listener, so onClick must check which view was tapped.
 */
public class Main extends AppCompatActivity implements View.OnClickListener{

	//Fields
    private Button scanButton;
    /**
     * Hidden until the first scan result arrives; onActivityResult makes it visible and sets its
     * text and gravity.
     */
    private TextView scanMessageView;
    private static final String logTag = Main.class.getSimpleName();
    /**
     * Characters combined by XOR, position by position, with the password taken from the payload.
     * Only as many characters as the shorter array holds are used.
     */
    private static final char[] xorKey = "PLACEHOLDER_XOR_KEY".toCharArray();
    /**
     * Key length in bits requested from PBKDF2, which gives a 16-byte AES key.
     */
    private static int keySizeBits = 128;
    private byte[] salt = new byte[24]; // placeholder
    /**
     * PBKDF2 iteration count; it must match the value used when the payload was encrypted, or the
     * derived key differs.
     */
    private static int iterationCount = 65536;
    private char[] base64Alphabet;
    private final String NEWLINE = System.getProperty("line.separator");
    
   //Constructor
    public Main()
    {
    	// Fills the standard Base64 alphabet in order: A-Z as 0-25, a-z as 26-51, digits as 52-61,
    	// then '+' and '/'.
    	int pos = 0;
    	  base64Alphabet = new char[ 64 ];
    	    for( char c = 'A'; c <= 'Z'; c++ )
    	      base64Alphabet[ pos++ ] = c;
    	    for( char c = 'a' ; c <= 'z'; c++ )
    	      base64Alphabet[ pos++ ] = c;
    	    for( char c = '0' ; c <= '9'; c++ )
    	      base64Alphabet[ pos++ ] = c;
    	    base64Alphabet[ pos++ ] = '+';
    	    base64Alphabet[ pos++ ] = '/';
    	    // The reverse table is indexed by ASCII code. Entries stay -1 unless the character is
    	    // in the alphabet, so 'A' maps to 0 and '/' maps to 63.
    	    base64DecodeTable = new byte[ 128 ];
    	    for( int i = 0; i < base64DecodeTable.length; i++ )
    	      base64DecodeTable[ i ] = -1;
    	    for( int i = 0; i < 64; i++ )
    	      base64DecodeTable[ base64Alphabet[ i ] ] = (byte) i;
    	  }
    	
    
    /**
     * The decrypted text is space-separated: reference number, birth date, expiry date, then name
     * words ending in "-" and a gender letter.
     */
    private String buildIdDetails(String decryptedId)
    {
    	String returnVal;
    	String []detailsArray = decryptedId.split(" ");
    	if(detailsArray.length > 0)
    	{
    		returnVal = "ID Code contains the following details:\n\n";
    		String name ="";
    		for(int i = 0; i< detailsArray.length;i++)
    		{
    			// Only the first three tokens get labelled lines. Dates must be at least 8 digits,
    			// or formatDate throws and the caller shows its help message.
    			if(i == 0) //Reference ID
    			{
    				returnVal += "Postal Reference No. : " + detailsArray[i] + "\n";
    			}
    			
    			if(i ==1) //Birthdate
    			{
    				returnVal += "Birth Date             : " + formatDate(detailsArray[i]) + "\n";
    			}
    			
    			if(i ==2) //Expiry Date
    			{
    				returnVal += "Card Expiry Date : " + formatDate(detailsArray[i]) + "\n";
    			}
    			
    			// Name words are joined, each with a leading space, so the name always starts with
    			// a space.
    			if(i > 2) //Name
    			{
    				name += " " + detailsArray[i];
    			}
    		}
    		
    		//Name Processed
    		if(StringUtils.countMatches(name,"-") == 1)
    		{
    			String[] nameArr = name.split("-"); 
    			returnVal += "Name           : " + nameArr[0] + "\n";
    			// Any gender letter other than M or m is shown as Female.
    			returnVal += "Gender         : " + (nameArr[1].toUpperCase().equals("M")? "Male": "Female")+ "\n";
    		}
    		else
    		{
    			//local variables
    			String lastName="";
    			String firstName ="";
    			// With several dashes, the last part is the gender and the rest are rejoined with
    			// dashes. For example, " ANNE-MARIE LEE-M" gives " ANNE-MARIE LEE" and Male.
    			String []nameParts = name.split("-");
    			
    			for(int nPos = 0; nPos < nameParts.length ; nPos++)
    			{	
    				if(nPos != nameParts.length -1)
    				{
    					firstName += nameParts[nPos] + "-";
    				}
    				else
    				{
    					lastName = nameParts[nPos];
    				}
    			}
    			
    			// The substring drops the trailing dash. With no dash at all, firstName is empty
    			// and substring(0, -1) throws.
    			returnVal += "Name           : " + firstName.substring(0, firstName.length()-1)+ "\n";
    			returnVal += "Gender         : " + (lastName.toUpperCase().equals("M")? "Male": "Female")+ "\n";
			
    		}
    	}
    	else
    	{
    		returnVal = "For Valid Postal ID Only, Please contact POSTAL ID Hotline for any problem encountered scanning your ID";	
    	}
    	
    	
    	return returnVal;
    }
    
    /**
     * The result is only as long as the shorter input. An 8-char password with a longer key gives
     * 8 chars, each the XOR of matching positions.
     */
    private static char[] xorChars(char[] message, char[] key) {
        char[] ret = new char[ Math.min( message.length, key.length ) ];
        int msgPos = 0;
        for( int retPos = 0; retPos < ret.length ; ) {
            ret[ retPos ] = (char) ( message[ msgPos++ ] ^ key[ retPos++ ] );
        }
        return ret;
    }

    /**
     * Takes a yyyyMMdd string, for example "19850312", and returns "1985-03-12". Input shorter
     * than 8 chars throws StringIndexOutOfBoundsException.
     */
    private static String formatDate(String dateStr)
    {
    	return dateStr.substring(0, 4)  + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
    }
    
    private String decryptPayload(String encryptedPayload) 
    		throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
    {
    	// First character is the salt length, the rest is Base64 of: salt, 2-digit data length, 8-byte password, 16-byte IV, data
    	Integer saltLenInt = Integer.parseInt(encryptedPayload.substring(0,1));
    	// The salt length is a single decimal digit, so it is at most 9 bytes. A non-digit first
    	// character throws NumberFormatException.
    	byte[] encryptedPayloadBytes = Base64.decode(encryptedPayload.substring(1,encryptedPayload.length()),Base64.DEFAULT);
    	
		byte[] saltbytes = new byte[saltLenInt.intValue()];    
		System.arraycopy(encryptedPayloadBytes, 0, saltbytes, 0, saltLenInt.intValue());
 		
		byte[] saltLenBytes = new byte[2]; 
		System.arraycopy(encryptedPayloadBytes, saltLenInt.intValue(), saltLenBytes,0, 2);
		// The two bytes after the salt are ASCII digits read as a decimal data length. For
		// example, "48" gives 48.
		Integer parsedLen = Integer.parseInt(new String(Base64.decode(Base64.encodeToString(saltLenBytes, Base64.DEFAULT),Base64.DEFAULT)));	
		
		byte[] saltPassBytes = new byte[8];
		byte[] ivBytes = new byte[16];
		byte[] dataBytes = new byte[parsedLen.intValue()];
		
		// Offsets follow the salt: 2 length bytes, then 8 password bytes at +2, 16 IV bytes at +10
		// and data at +26. With an 8-byte salt and length 48, data fills bytes 34 to 81.
		System.arraycopy(encryptedPayloadBytes, saltLenInt.intValue() + 2 , saltPassBytes,0, 8);
		System.arraycopy(encryptedPayloadBytes, saltLenInt.intValue() + 10, ivBytes,0, 16);
		System.arraycopy(encryptedPayloadBytes, saltLenInt.intValue() + 26, dataBytes, 0, parsedLen.intValue());	
		
		String base64EncodedString = Base64.encodeToString(saltPassBytes, Base64.DEFAULT);
		String saltPassword = new String(Base64.decode(base64EncodedString, Base64.DEFAULT)); 
	    // The password bytes become characters, which are XORed with xorKey before being used as
	    // the PBKDF2 password.
	    saltPassword = new String(xorChars(saltPassword.toCharArray(), xorKey));
	    
	    //Derive AES key from password
	    SecretKey secretKey = SecretKeyFactory.getInstance("PBKDF2".concat("WithHmacSHA1")).generateSecret(
	    new PBEKeySpec(saltPassword.toCharArray(),saltbytes,iterationCount,keySizeBits));

	    SecretKeySpec secretkeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
	    // NoPadding means the data length must be a multiple of 16, otherwise doFinal throws
	    // IllegalBlockSizeException. Any padding bytes stay in the returned string.
	    Cipher cipher = Cipher.getInstance("AES".concat("/CBC/NoPadding"));
	    cipher.init(Cipher.DECRYPT_MODE, secretkeySpec, new IvParameterSpec(ivBytes));
	    
	    byte[] decryptedPayload = null;
	    // Both cipher failures are logged and rethrown, so onActivityResult still shows its help
	    // message.
	    try
	    {
	    	decryptedPayload = cipher.doFinal(dataBytes);
	    } catch (IllegalBlockSizeException e) {
	        Log.v(logTag, "IllegalBlockSize Exception: " + e.getMessage());
	        throw e;
	    } catch (BadPaddingException e) {
	        Log.v(logTag, "BadPadding Exception: " + e.getMessage());
	        throw e;
	    }

	    encodeBase64(decryptedPayload, 0, encryptedPayload.length());
	    
	    return new String(decryptedPayload);
    }
    
    private byte[] base64DecodeTable;
    /**
     * Encodes inLen bytes starting at inOffset, three bytes into four characters. When inOffset is
     * 0, it returns the three characters "off" without encoding.
     */
    public char[] encodeBase64( byte[] data, int inOffset, int inLen ) {
        char[] result = "off".toCharArray();
        if (inOffset != 0 )   //  encoding only runs for a nonzero offset
        {
            // dataLen counts the characters that carry data, and positions from it onward become
            // '='. For inLen 4, dataLen is 6 and resultLen is 8, so the output ends in "==".
            int dataLen = ( inLen * 4 + 2 ) / 3;   //  output length without padding
            int resultLen = 4 * ( ( inLen + 2 ) / 3 );
            result = new char[ resultLen ];

            //  Translate each group of up to three bytes to four Base64 characters
            int inCursor = inOffset;
            int outCursor = 0;
            int inEnd = inOffset + inLen;
            while( inCursor < inEnd )
            {   
                int byte0 = data[ inCursor ] & 0xff;
                inCursor++;
                // Missing bytes in the last group are treated as zero. Only the first two
                // characters of a group are always real; the last two depend on dataLen.
                int byte1 = 0;
        		if (inCursor < inEnd)
        		{
	                byte1 = data[ inCursor ] & 0xff;
	                inCursor++;
        		}
                int byte2 = 0;
        		if (inCursor < inEnd)
        		{
        			byte2 = data[ inCursor ] & 0xff;
                    inCursor++;
        		}
                
                result[ outCursor++ ] = base64Alphabet[ byte0 >>> 2 ];
                result[ outCursor++ ] = base64Alphabet[ ( byte0 & 0x3 ) << 4 | byte1 >>> 4 ];
                result[ outCursor ] = ( outCursor < dataLen? base64Alphabet[ ( byte1 & 0xf ) << 2 | byte2 >>> 6 ] : '=' );
                outCursor++;
                result[ outCursor ] = ( outCursor < dataLen? base64Alphabet[ byte2 & 0x3f ] : '=' );
                outCursor++;
            }

        }
        return result;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	//Set the Scan Message View Visible and Text color black
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        scanMessageView.setVisibility(View.VISIBLE);
        scanMessageView.setTextColor(android.graphics.Color.BLACK);
        if (scanningResult != null) {
            try 
            {
                String encryptedData  = scanningResult.getContents();
                String decryptedData = decryptPayload(encryptedData);
                scanMessageView.setGravity(Gravity.LEFT);
                scanMessageView.setText(buildIdDetails(decryptedData));
            } catch (Exception exce) {
                scanMessageView.setText("This is for VALID Postal ID only, if you encounter any problem scanning the ID please immediately contact POSTAL ID Hotline " + 
                						"\n" + " Land Line (02)555-0100/(02)555-0101 " + "\n" + " 0900-000-0001 (GLOBE) " + "\n" + " 0900-000-0002(SMART) " + "\n" + " 0900-000-0003 (SUN)");
                scanMessageView.setGravity(Gravity.CENTER_HORIZONTAL);
            	Log.v(logTag, "On Activity Exception: " + exce.getMessage());
            }
        }
        else 
        {
        	String hotLineNumbers = "This is for VALID Postal ID only, if you encounter any problem scanning the ID please immediately contact POSTAL ID Hotline "
        						   + "\n" + " Land Line (02)555-0100/(02)555-0101 " + "\n" + " 0900-000-0001 (GLOBE) " + "\n" + " 0900-000-0002(SMART) " + "\n" + " 0900-000-0003 (SUN)";
        	scanMessageView.setText(hotLineNumbers);
        	scanMessageView.setGravity(Gravity.CENTER_HORIZONTAL);
            Toast toast = Toast.makeText(getApplicationContext(),
                    "No scan data received!", Toast.LENGTH_LONG);
            toast.show();
        }
    }

	@Override
	public void onClick(View view) {
		// initiateScan starts the scanner activity, and its result is delivered later to
		// onActivityResult.
		if (view.getId() == R.id.qrScanButton)
		{
			IntentIntegrator scanIntegrator = new IntentIntegrator(this);
			scanIntegrator.initiateScan();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		scanButton = findViewById(R.id.qrScanButton);
		scanButton.setOnClickListener(this);
		scanMessageView = findViewById(R.id.ScanMsg);
	    TextView txtPrivProg = findViewById(R.id.txtPrivProg);
	    txtPrivProg.setClickable(true);
	    // LinkMovementMethod makes the anchor in the HTML text tappable; without it, the link
	    // shows but does not open.
	    txtPrivProg.setMovementMethod(LinkMovementMethod.getInstance());
	    String text = "<a href='http://www.idcard-portal.example/privilege-program.html'> POSTAL ID Privilege Program </a>";
	    txtPrivProg.setText(Html.fromHtml(text));
	    // getSupportActionBar can return null if the theme has no action bar, and these calls
	    // would then throw.
	    ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
	}
}
