/*
 * Holds the values a parameter-file reader collects: key, MAC, pre and post bytes, card type and
 * an encrypted flag. Readers fill it through the setters and callers read it back through the
 * getters. Key, pre, post and card type ignore null, and the encrypted flag starts as false.
 */
package com.melnerio.offcard.completion.parameter;

import com.melnerio.offcard.completion.cards.CardType;
import com.melnerio.offcard.util.Bytes;

/**
 * Den werten von CompletionParameters können über die Methoden <br>
 * <code> setXXX())</code> und Sie können wieder über die Methoden <br>
 * <code> getXXX()</code> ausgelesen werden.
 * 
 */
public class CompletionParameters {

	private Bytes _key;
	private Bytes _pre;
	private Bytes _post;
	private boolean _isEncrypted;
	private CardType _cardType;
	private Bytes _mac;

	public CompletionParameters() {
		_key = null;
		_mac = null;
		_post = null;
		_pre = null;
	}

	public CardType getCardType() {
		return _cardType;
	}

	public Bytes getKeys() {
		return _key;
	}

	public Bytes getMac() {
		return _mac;
	}

	public Bytes getPost() {
		return _post;
	}

	public Bytes getPre() {
		return _pre;
	}

	public boolean isEncrypted() {
		return _isEncrypted;
	}

	public void setCardType(String cardType) {
		if (cardType == null) {
			return;
		}
		// Only the first non-null card type is kept, and later calls leave it unchanged. The name
		// is lower-cased before CardType.from sees it.
		if (_cardType == null) {
			_cardType = CardType.from(cardType.toLowerCase());
		}
	}

	public void setIsEncrypted(boolean isEncrypted) {
		_isEncrypted = isEncrypted;
	}

	public void setKey(Bytes key) {
		if (key == null) {
			return;
		}
		if (_key == null) {
			_key = new Bytes(key);
		}else{
			_key = (Bytes) key.clone();
		}
	}

	/**
	 * Unlike the other Bytes setters, this one accepts null, which clears the MAC.
	 */
	public void setMac(Bytes mac) {
		_mac = mac;
	}

	public void setPost(Bytes post) {
		if (post == null) {
			return;
		}
		if (_post == null) {
			_post = new Bytes(post);
		}else{
			_post = (Bytes) post.clone();
		}
	}

	public void setPre(Bytes pre) {
		if (pre == null) {
			return;
		}
		if (_pre == null) {
			_pre = new Bytes(pre);
		}else{
			_pre = (Bytes) pre.clone();
		}
	}
}
