/*
 * Carries remote calls over the Hessian protocol in both roles. On the server side getRequest
 * reads headers, the call envelope, the method name and typed arguments from a connection and
 * stores the Hessian input and output on that connection, where replyResponse later picks them up
 * to write a result or a fault. On the client side sendRequest writes headers and the call, then
 * reads the reply and maps each kind of failure to a Response exception type. Every stream uses
 * one SerializerFactory, and activate registers the binding under "hessian".
 */
package com.garvanix.common.remote.core.hessian;

import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.io.HessianProtocolException;
import com.caucho.hessian.io.HessianRemoteResolver;
import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.jmx.JMXSerializerFactory;
import com.garvanix.common.SuperException;
import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.Property;
import com.garvanix.common.reflect.FieldAccesser;
import com.garvanix.common.remote.IBinding;
import com.garvanix.common.remote.IConnection;
import com.garvanix.common.remote.IRemoteServiceRegister;
import com.garvanix.common.remote.RemoteExceptionWrapper;
import com.garvanix.common.remote.Request;
import com.garvanix.common.remote.Response;
import com.garvanix.common.remote.ServiceURL;
import com.garvanix.common.remote.core.MangleClassInfo;
import com.garvanix.common.remote.core.MangleClassInfoPool;
import com.garvanix.common.remote.core.UnAccessableList;
import com.garvanix.common.remote.core.UnAccessableSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

@EasyService(properties={@Property(name="protocol", value="hessian")})
public class HessianBinding implements IBinding,HessianRemoteResolver {
	// Injected by annotation or passed to the constructor; activate, deactivate and lookup depend
	// on it being set.
	@ESRef
	IRemoteServiceRegister register;
	JMXSerializerFactory jmxSerializerFactory = new JMXSerializerFactory();
	// Resolution order for a class: the custom map, then the JMX factory, then the Hessian
	// default; the first non-null entry wins.
	SerializerFactory serializerFactory = new SerializerFactory(){
		@Override
		public Deserializer getDeserializer(Class cl)
                throws HessianProtocolException {
			Deserializer d = customDeserialzerMap.get(cl);
			d = d!=null?d:jmxSerializerFactory.getDeserializer(cl);
			return d!=null?d:super.getDeserializer(cl);
		}
		
		@Override
		public Serializer getSerializer(Class cl)
                throws HessianProtocolException {
			Serializer s = customSerializerMap.get(cl);
			s = s!=null?s:jmxSerializerFactory.getSerializer(cl);
			return s!=null?s:super.getSerializer(cl);
		}
		
	};
	// Keyed by exact class, so a subclass of a registered class falls through to the JMX and
	// default factories.
	final Map<Class,Serializer> customSerializerMap = new HashMap<Class,Serializer>();
	final Map<Class,Deserializer> customDeserialzerMap = new HashMap<Class,Deserializer>();
	
	// The encoded form is computed once at class load; it stays null only if the encoding call
	// throws.
	static String ES_P_HEADER=".pf=es:ws-hessian-http";
	static String ES_P_HEADER_ENCODED=null;
	
	static {
		try {
			ES_P_HEADER_ENCODED = URLEncoder.encode(ES_P_HEADER, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	static MangleClassInfoPool mangleClassInfoPool =MangleClassInfoPool.getDefault();

	// Attribute keys on the connection that link getRequest's streams to the later replyResponse
	// call.
	static String WRAPPED_OUT = "wrapped_out";
	static String WRAPPED_IN = "wrapped_in";
	
	// Both constructors run this; setAllowNonSerializable lets Hessian write objects that do not
	// implement Serializable.
	public void init() {
		serializerFactory.setAllowNonSerializable(true);
		registerSerializer(UnAccessableList.class, new UnAccessableListSerializer());
		registerSerializer(UnAccessableSet.class, new UnAccessableSetSerializer());
		registerDeserializer(UnAccessableList.class, new UnAccessableListDeserializer());
		registerDeserializer(UnAccessableSet.class, new UnaccessableSetDeserializer());
	}
	
	public HessianBinding(IRemoteServiceRegister register) {
		this.register = register;
		init();
	}
	
	// Registering a class again replaces its entry; the unregister methods return the removed
	// entry, or null if none.
	public void registerSerializer(Class c, Serializer s) {
		this.customSerializerMap.put(c, s);
	}
	public void registerDeserializer(Class c, Deserializer d) {
		this.customDeserialzerMap.put(c, d);
	}
	public Deserializer unregisterDeserializer(Class c) {
		return this.customDeserialzerMap.remove(c);
	}
	public Serializer unregisterSerializer(Class c) {
		return this.customSerializerMap.remove(c);
	}
	public HessianBinding() {
		init();
	}
	
	protected static Logger log = Logger.getLogger(HessianBinding.class.getName());

	// OSGi component callbacks that add and remove this binding in the register under the
	// "hessian" protocol.
	protected void activate(ComponentContext context) {
		register.register("hessian", this);
	}

	protected void deactivate(ComponentContext context) {
		register.unregister("hessian", this);
	}

	public String getProtocol() {
		return "hessian";
	}

	@Override
	public Request getRequest(IConnection conn) throws RemoteExceptionWrapper {
		Request req = new Request();
		// The interface name comes from the connection; an unknown class is reported as
		// ET_SE_CLASS_NOT_FOUND.
		String clz = conn.getInterfaceName();
		MangleClassInfo mci = null;
		if( mci == null ) {
			try {
				mci = mangleClassInfoPool.getMangleClassInfo(clz);
			} catch (ClassNotFoundException e) {
				throw new RemoteExceptionWrapper( e, Response.ExceptionType.ET_SE_CLASS_NOT_FOUND);
			}
		}
		req.setInterfaceClass(mci.getType());
		String methodName = null;
		Hessian2Input in = null;
		AbstractHessianOutput out = null;
		try {
			in = new Hessian2Input(conn.getInputStream());
			in.setSerializerFactory(this.serializerFactory);
			
			req.setConnection(conn);
			String header;
            // Headers have the form "name\t:\tvalue" and each becomes the attribute "." + name;
            // for example "tenantId\t:\tt1" sets ".tenantId" to "t1". A target header also sets
            // the request target, and a header with no name before the separator is not stored as
            // an attribute.
            while ((header = in.readHeader()) != null) {
              if( header.startsWith("target\t:\t") ) {
            	  req.setTarget(header.substring("target\t:\t".length()));
              }  
              int spos = header.indexOf("\t:\t");
              if( spos>0 ) {
            	  req.setAttribute("."+header.substring(0, spos), header.substring(spos+"\t:\t".length()));
              }
            }
			// After the headers the call marker 'c' and a version pair follow; a major version of
			// 2 or more gets a Hessian2Output reply, anything lower the older HessianOutput.
			int code = in.read();
			if (code != 'c')
				throw new IOException("expected 'c' in hessian input at "
					+ code);
			int major = in.read();
			in.read(); // minor version, not used
			if (major >= 2)
				out = new Hessian2Output(conn.getOutputStream());
			else
				out = new HessianOutput(conn.getOutputStream());
			out.setSerializerFactory(this.serializerFactory);
			in.skipOptionalCall();
			// Both streams are stored before the method name is read so replyResponse can finish
			// the exchange on them.
			conn.setAttribute(WRAPPED_IN, in);
			conn.setAttribute(WRAPPED_OUT, out);
			methodName = in.readMethod();
		} catch( IOException e ) {
			// Any read failure up to the method name is reported as ET_SE_BADREQ.
			if (out==null)
				try {
					new HessianOutput(conn.getOutputStream() );
            } catch (IOException e1) {
            }
			throw new RemoteExceptionWrapper(e,Response.ExceptionType.ET_SE_BADREQ);
		}
		// The name read from the stream is resolved through the class info; no match yields
		// ET_SE_METHOD_NOT_FOUND.
		Method method = mci.getMethod(methodName);
		if( method == null ) {
			throw new RemoteExceptionWrapper(new NoSuchMethodException(methodName), Response.ExceptionType.ET_SE_METHOD_NOT_FOUND);
		}
		try {
			req.setMethod(method);
			Class[] argClzs = method.getParameterTypes();
			Object[] args = new Object[argClzs.length];
			// The argument count and types come from the resolved method's signature, each read in
			// declared order.
			for(int i=0; i<args.length; i++ ) {
				args[i]=in.readObject(argClzs[i]);
			}
			req.setArgs(args);
			return req;
		} catch( IOException e ) {
			throw new RemoteExceptionWrapper(e,Response.ExceptionType.ET_SE_BADREQ);
		}
	}

	@Override
	public Response sendRequest(Request req) {
		Response rt = new Response();
		IConnection conn = req.getConnection();
		// eType records the phase: it is ET_CE_SERVER_DOWN only while startReply runs, so a
		// HessianProtocolException there is reported as server down and elsewhere as an inner
		// error.
		Response.ExceptionType eType = Response.ExceptionType.ET_CE_INNER_ERROR;
		try {
			conn.connect();
			String clz = req.getInterfaceClass().getName();
			MangleClassInfo mci = mangleClassInfoPool.getMangleClassInfo(clz);
			AbstractHessianOutput out = new HessianOutput(conn.getOutputStream());
			out.setSerializerFactory(this.serializerFactory);
			// These headers use the same "name\t:\tvalue" layout that getRequest parses;
			// ".tenantId" travels as header "tenantId".
			if( req.getTarget()!=null )
				out.writeHeader("target\t:\t"+req.getTarget());
			String tenantId = (String)req.getAttribute(".tenantId");
			if( tenantId != null ) {
				out.writeHeader("tenantId\t:\t"+tenantId);
			}
			Method method = req.getMethod();
			// The wire method name comes from the pooled class info, the same table getRequest
			// resolves names through with getMethod.
			out.call(mci.getMethodString(method), req.getArgs());
			out.flush();
			// The call is flushed and closed before the reply is read.
			out.close();
			
			AbstractHessianInput in = new Hessian2Input(conn.getInputStream());
			in.setRemoteResolver(this);
			in.setSerializerFactory(this.serializerFactory);
			eType = Response.ExceptionType.ET_CE_SERVER_DOWN;
			in.startReply();
			eType = Response.ExceptionType.ET_CE_INNER_ERROR;
			InputStream is = conn.getInputStream();
			Object value = in.readObject(method.getReturnType());
			// A stream result keeps the connection open: ResultInputStream takes over closing it,
			// and conn is nulled so the finally block leaves it alone. The caller must read to the
			// end or close the stream.
			if (value instanceof InputStream) {
				value = new ResultInputStream(conn, is, in, (InputStream) value);
			    is = null;
			    conn = null;
			} else {
				in.completeReply();
				in.close();
			}
			rt.setResult(value);
		} catch( Throwable e ) {
			// ConnectException is tested first because it is a subclass of SocketException and
			// would otherwise fall into the branch below.
			if( e instanceof ConnectException ) {
				rt.setExceptionType(Response.ExceptionType.ET_CE_CONNECTION_ERROR);
			}
			else if( e instanceof HessianProtocolException ) {
				rt.setExceptionType(eType);
			}
			else if( e instanceof SocketException || e instanceof SocketTimeoutException) {
				rt.setExceptionType(Response.ExceptionType.ET_CE_CONNECTION_ERROR);
				rt.setException(e);
			}
			else if (e instanceof IOException){
				//get IO error
				try {
					// For other IO errors the fault is read from the connection's error stream;
					// its thrown value becomes the exception, and a failure while reading it,
					// including a non-Throwable value, is reported in its place.
					eType = Response.ExceptionType.ET_SE_METHOD_NORMAL_EXCEPTION;
					AbstractHessianInput in = new Hessian2Input(
                                    conn.getErrorStream());
					in.setRemoteResolver(this);
					in.setSerializerFactory(this.serializerFactory);
					in.startReply();
					Object value = in.readObject();
					in.completeReply();
					in.close();
					rt.setExceptionType(eType);
					rt.setException((Throwable)value );
	          } catch (Throwable ex) {
		        rt.setExceptionType(eType);
			    rt.setException(ex);
	          }
			} else {
				rt.setExceptionType(Response.ExceptionType.ET_SE_METHOD_NORMAL_EXCEPTION);
			}
			// Every failure leaves an exception on the response; the original throwable fills it
			// when no branch set one.
			if( rt.getException() == null )
			    rt.setException(e);
	          // The finally block still closes the connection before this return takes effect.
	          return rt;
		} finally {
			if (conn != null)
				conn.close();
		}

		return rt;
	}

	@Override
	public void replyResponse(IConnection conn, Response resp) throws IOException {
		// Both are null when getRequest failed before storing them; a fault is then only logged
		// and nothing reaches the client.
		AbstractHessianOutput out = conn.getAttribute(WRAPPED_OUT ) ;
		AbstractHessianInput in  = conn.getAttribute(WRAPPED_IN );
		Throwable e = resp.getException();
		if( e!=null ) {
			if( out == null ) {
				log.log(Level.WARNING, e.getMessage(), e );
				return;
			}
			out.startReply();
			// The cause chain is rewritten in place before being written as the fault detail.
			out.writeFault("ServiceException", e.getMessage(), withPortableCauses(e));
			out.completeReply();
			out.close();
		} else {
			// The rest of the call is consumed before the reply starts.
			in.completeCall();
			out.startReply();
			out.writeObject( resp.getResult() );
			out.completeReply();
			out.close();
		}
		
	}

	/**
	 * A cause chain that holds a java.sql exception can neither be written (JDK 17 keeps java.sql closed) nor read by
	 * a client without the JDBC driver: its causes then go as SuperExceptions ("[wrap for class]: message", stack).
	 */
	static Throwable withPortableCauses(Throwable e) {
		// The chain is rewritten only if some link is an SQLException; otherwise e comes back
		// untouched.
		Throwable sql = e;
		while (sql != null && !(sql instanceof SQLException))
			sql = sql.getCause();
		for (Throwable t = e; sql != null && t.getCause() != null; t = t.getCause()) {
			try {
				// Throwable's cause field is set by reflection, so the same exception object is
				// modified; the walk then continues from the replacement.
				new FieldAccesser<Throwable, Throwable>(t, "cause").set(SuperException.wrapFor(t.getCause(), new SuperException()));
			} catch (NoSuchFieldException e1) {
				// Without a writable cause field the rewrite stops and the links already replaced
				// stay replaced.
				break;
			}
		}
		return e;
	}

	// Holds the reply's Hessian input and the connection open until the returned stream ends or is
	// closed. Close nulls every field first, so a second close, or any read after it, does nothing
	// more than return -1. Resources close in order: value stream, Hessian input (completing the
	// reply), raw connection stream, then the connection, each in its own try so one failure does
	// not skip the rest.
	static class ResultInputStream extends InputStream {
		private IConnection _conn;
		private InputStream _connIs;
		private AbstractHessianInput _in;
		private InputStream _hessianIs;
		
		ResultInputStream( IConnection conn, InputStream is, AbstractHessianInput in, InputStream hessianIs) {
			_conn = conn;
		    _connIs = is;
		    _in = in;
		    _hessianIs = hessianIs;
		}
		
		public int read() throws IOException {
		    	if (_hessianIs != null) {
		    		int value = _hessianIs.read();

		    		// Reaching end of data closes everything at once.
		    		if (value < 0)
		    			close();

		    		return value;
		    	}
		    	else
		    		return -1;
		}

		public int read(byte []buffer, int offset, int length) throws IOException {
		    	if (_hessianIs != null) {
		    		int value = _hessianIs.read(buffer, offset, length);

		    		if (value < 0)
		    			close();

		    		return value;
		    	}
		    	else
		    		return -1;
		}
		public void close() throws IOException {
		    	IConnection conn = _conn;
		    	_conn = null;

	    		InputStream connIs = _connIs;
	    		_connIs = null;
	    		
	    		AbstractHessianInput in = _in;
	    		_in = null;
	    		
	    		InputStream hessianIs = _hessianIs;
	    		_hessianIs = null;
	    		
	    		try {
	    			if (hessianIs != null )
	    				hessianIs.close();
		    	} catch (Exception e) {
		    		log.log(Level.FINE, e.toString(), e);
	    		}

	    		try {
	    			if (in != null) {
	    				in.completeReply();
	    				in.close();
	    			}
	    		} catch (Exception e) {
	    			log.log(Level.FINE, e.toString(), e);
	    		}


	    		try {
	    			if (connIs != null)
	    				connIs.close();
	    		} catch (Exception e) {
	    			log.log(Level.FINE, e.toString(), e);
	    		}

	    		try {
	    			if (conn != null)
	    				conn.close();
	    		} catch (Exception e) {
	    			log.log(Level.FINE, e.toString(), e);
	    		}
		    }
	}

	// getInterfaceClass and lookup serve Hessian as its remote resolver: a remote reference in a
	// reply becomes a register lookup for that type and URL.
	@Override
	public Class getInterfaceClass(String name) throws ClassNotFoundException {
		MangleClassInfo mci = mangleClassInfoPool.getMangleClassInfo(name);
		return mci.getType();
	}

	@Override
	public Object lookup(String type, String url) throws IOException {
		try {
			return register.lookup(new ServiceURL(url), getInterfaceClass(type));
        } catch (Throwable e) {
        	// Any failure, including an unknown type, is rethrown as an IOException.
        	throw SuperException.wrapFor(e, new IOException());
        }
	}

}
