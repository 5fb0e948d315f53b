/*
 * Carries the values that identify one SDK start: the Application, two keys, the referrer, and
 * flags for creation and broadcasting. Everything except the success flag and the keys is fixed by
 * the constructor. The Application field is transient, so after Java deserialization
 * getApplication returns null.
 */
package com.pritavex.sdk.framework;

import android.app.Application;

import java.io.Serializable;

/**
 * 
 * Holds information identifying which app is using the SDK.
 *
 */
class AppSession implements Serializable {
	
	private static final long serialVersionUID	= 1L;
	
	//Fields
	private transient Application	application		= null;
	private boolean			fromCreate			= false;
	private boolean			successful			= false;
	private boolean			shouldBroadcast		= false;
	private String			depKey				= null;
	private String			key					= null;
	private String			referrer			= null;
	
	
	
	//Constructor
	protected AppSession(	Application		appy, 
							String			depKey,
							String			key,
							boolean			fromCreate, 
							boolean			shouldBroadcast,
							String			referrer){
		
		this.application	= appy;
		this.depKey			= depKey;
		this.key			= key;
		this.fromCreate		= fromCreate;
		this.shouldBroadcast= shouldBroadcast;
		this.referrer		= referrer;		
	}
	
	//Getters
	protected Application getApplication() 	{	return application;	}
	protected String		getDepKey()			{	return depKey;					}
	protected String		getKey()				{	return key;							}
	/**
	 * The primitive is boxed on return; it is false until setSuccessful is called.
	 */
	protected Boolean	getSuccessful()	{ return successful;		}
	
	protected boolean	isFromCreate()		{	return fromCreate;			}
	protected boolean	shouldBroadcast()	{	return shouldBroadcast; }	

	protected String		getReferrer() {	return referrer; }
	
	//Setters
	protected void setKey( String key )
	{
		this.key		= key;
	}
	void setDepKey( String key )
	{
		this.depKey	= key;
	}
	
	/**
	 * A null argument throws NullPointerException when it is unboxed into the primitive field.
	 */
	void setSuccessful( Boolean value )
	{
		this.successful	= value;
	}
}
