/*
 * Logs the current session in through JAAS and keeps its login state. Each login method first ends
 * any earlier login without dropping this service instance, then builds a LoginContext for the
 * configured entry name with a callback handler suited to the method, takes the first
 * UserPrincipal of the resulting Subject, stores the Subject in the session and checks a
 * permission as that Subject. The status object collects the user, login type bits, artifact and
 * addresses, and getArtifact derives a per-session artifact from the static aid. The public logout
 * undoes all of this and also asks the service manager to remove this instance from the session.
 */
package com.garvanix.common.remote.core.aas;

import com.garvanix.common.annotations.es.ESRef;
import com.garvanix.common.annotations.es.EasyService;
import com.garvanix.common.annotations.es.ScopeType;
import com.garvanix.common.es.IEasyServiceManager;
import com.garvanix.common.es.IRequest;
import com.garvanix.common.es.ISession;
import com.garvanix.common.es.RequestContext;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.remote.core.RemoteServiceAccessPermission;
import com.garvanix.common.security.PermissionCheckUtil;
import com.garvanix.common.security.UserPrincipal;
import com.garvanix.common.security.auth.ILoginService;
import com.garvanix.common.security.auth.LoginFullStatus;
import com.garvanix.common.security.auth.LoginStatus;
import com.garvanix.common.security.auth.export.AnonymousCallbackHandler;
import com.garvanix.common.security.auth.export.GeneralCallbackHandler;
import com.garvanix.common.security.auth.export.IPCallbackHandler;
import com.garvanix.common.security.auth.export.NamePwdCallbackHandler;
import com.garvanix.limit.ActionUtil;
import com.garvanix.osgi.es.fwk.EasyServiceEnv;

import java.security.PrivilegedAction;
import java.util.Random;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.osgi.service.component.ComponentContext;

@EasyService(scope = ScopeType.CONVERSATION, interfaces = ILoginService.class)
public class LoginService implements ILoginService{

    /**
     * Static and shared by every instance; while it is null, getArtifact returns an empty string,
     * so artifacts are generated only after setAid has been called.
     */
    static String aid;

    /**
     * There is one permission per login method, named after that method on ILoginService, and
     * checkLoginPermission tests the matching one as the newly logged-in Subject.
     */
    static RemoteServiceAccessPermission loginByAnonymousUserPermission = new RemoteServiceAccessPermission(
            ILoginService.class, "loginByAnonymousUser");
    static RemoteServiceAccessPermission loginByIpPermission = new RemoteServiceAccessPermission(
            ILoginService.class, "loginByIp");
    static RemoteServiceAccessPermission loginByNamePasswordPermission = new RemoteServiceAccessPermission(
            ILoginService.class, "loginByNamePassword");
    static RemoteServiceAccessPermission loginByCredentialPermission = new RemoteServiceAccessPermission(
            ILoginService.class, "loginByCredential");

    /**
     * Assigned as soon as a login attempt starts, before login() runs; logout(boolean) undoes
     * state only when this is non-null.
     */
    protected LoginContext loginContext;
    protected UserPrincipal userPrincipal;
    /**
     * A millisecond timestamp set by loginByIp, logout and updateUser; the other login methods
     * rely on the value set by their opening logout(false).
     */
    protected long lastUpdateTime;
    /**
     * getLoginFullStatus and the AndGetStatus methods return this object by reference when full
     * status is asked for, so callers see every later change to it.
     */
    protected LoginFullStatus status = new LoginFullStatus();

    @ESRef
    protected IEasyServiceManager serviceManager;

    /**
     * Type 2 marks an IP login. If login() throws, the LoginException propagates before any
     * principal, status or session attribute is set.
     */
    public Object loginByIp() throws LoginException {
        logout(false);
        IRequest req = RequestContext.getRequest();
        if (req == null) {
            throw new IllegalStateException("ERROR: no request in current context!");
        }
        loginContext = new LoginContext(EasyServiceEnv.getEasyServiceEnv().getLoginEntryName(),
                new IPCallbackHandler(req.getRemoteIp(), req.getLocalIp()));
        loginContext.login();


        Subject subject = loginContext.getSubject();
        Set<UserPrincipal> ps = subject.getPrincipals(UserPrincipal.class);
        // Takes the first UserPrincipal; if the Subject holds none, next() throws
        // NoSuchElementException.
        userPrincipal = ps.iterator().next();
        // The Subject goes into the session before the permission check, and a failed check
        // removes it again through logout.
        SessionContext.getSession().setAttribute("ILoginService.current_subject", subject);
        checkLoginPermission(subject,loginByIpPermission);
        status.setUser(userPrincipal.getUser());
        status.setType(2);
        status.setArtifact(getArtifact());
        status.setLoginIp(req.getRemoteIp());
        status.setServerIp(req.getLocalIp());
        lastUpdateTime = System.currentTimeMillis();
        return userPrincipal.getUser();
    }
    /**
     * Runs the check inside a PrivilegedAction as the given Subject and returns any
     * RuntimeException as a value instead of letting it escape runAs. On failure it logs out
     * fully, which also removes this service from the session, and then rethrows the original
     * exception.
     */
    private void checkLoginPermission(Subject subject,
            final RemoteServiceAccessPermission permission) throws LoginException {
        RuntimeException r = (RuntimeException) ActionUtil.runAs(subject, new PrivilegedAction<RuntimeException>() {
            public RuntimeException run() {
                try {
                    PermissionCheckUtil.checkPermissionWithException(permission);
                    return null;
                } catch (RuntimeException e) {
                    return e;
                }
            }
        });
        if (r != null) {
            logout();
            throw r;
        }
    }

    public Object loginByNamePassword(String user, String password)
            throws LoginException {
        logout(false);
        IRequest req = RequestContext.getRequest();
        if (req == null) {
            throw new IllegalStateException("ERROR: no request in current context!");
        }
        // Unlike the IP and anonymous logins, name-and-password and credential logins refuse to
        // run when the security config is disabled; the check comes after logout(false), so a
        // refused attempt still ends any earlier login.
        if (!EasyServiceEnv.getEasyServiceEnv().isSecurityConfigEnabled()) {
            throw new IllegalStateException("ERROR: security config is disabled");
        }
        loginContext = new LoginContext(EasyServiceEnv.getEasyServiceEnv().getLoginEntryName(),
                new NamePwdCallbackHandler(user, password));
        loginContext.login();
        Subject subject = loginContext.getSubject();
        Set<UserPrincipal> ps = subject.getPrincipals(UserPrincipal.class);
        userPrincipal = ps.iterator().next();
        SessionContext.getSession().setAttribute("ILoginService.current_subject", subject);
        checkLoginPermission(subject,loginByNamePasswordPermission);
        status.setUser(userPrincipal.getUser());
        // Type 4 marks a name-and-password login.
        status.setType(4);
        status.setArtifact(getArtifact());
        status.setLoginIp(req.getRemoteIp());
        status.setServerIp(req.getLocalIp());
        return userPrincipal.getUser();
    }

    /**
     * Uses logout(false), so the service manager is not called here, and a LoginException is only
     * printed, so deactivation goes on.
     */
    protected void deactivate(ComponentContext context) {
        try {
            logout(false);
        } catch (LoginException e) {
            e.printStackTrace();
        }
    }
    /**
     * With no login context, this only refreshes lastUpdateTime. Otherwise the JAAS logout runs
     * first, so if it throws, the fields and status stay as they were; after that the status is
     * reset to type 0, and when clean is true this ILoginService instance is removed from the
     * session.
     */
    private void logout(boolean clean) throws LoginException {
        if (loginContext != null) {
            loginContext.logout();
            loginContext = null;
            userPrincipal = null;
            status.setArtifact(null);
            status.setUser(null);
            status.setLoginIp(null);
            status.setServerIp(null);
            status.setType(0);
            if (SessionContext.getSession() != null) { // none when the component stops
                SessionContext.getSession().removeAttribute("ILoginService.current_subject");
            }
            
            if(clean){
                serviceManager.clearServiceComponentInstanceInSession(ILoginService.class.getName());
            }
            
        }
        lastUpdateTime = System.currentTimeMillis();
    }
    public void logout() throws LoginException {
		logout(true);
	}

	public Object getUser() {
        return userPrincipal == null ? null : userPrincipal.getUser();
    }



    @Override
    public Object loginByAnonymousUser() throws LoginException {
        logout(false);
        IRequest req = RequestContext.getRequest();
        if (req == null) {
            throw new IllegalStateException("ERROR: not request in current context!");
        }
        loginContext = new LoginContext(EasyServiceEnv.getEasyServiceEnv().getLoginEntryName(),
                new AnonymousCallbackHandler());
        loginContext.login();
        Subject subject = loginContext.getSubject();
        Set<UserPrincipal> ps = subject.getPrincipals(UserPrincipal.class);
        userPrincipal = ps.iterator().next();
        status.setUser(userPrincipal.getUser());
        status.setType(1);
        status.setArtifact(getArtifact());
        status.setLoginIp(req.getRemoteIp());
        status.setServerIp(req.getLocalIp());
        
        SessionContext.getSession().setAttribute("ILoginService.current_subject", subject);
        checkLoginPermission(subject, loginByAnonymousUserPermission);
        return userPrincipal.getUser();
    }

	/**
	 * If the credential equals the artifact already in the status, the current user is returned at
	 * once, with no logout, JAAS login or permission check. For example, passing back the string
	 * from getArtifact in the same session reuses the existing login.
	 */
	public Object loginByCredential( Object credential) throws LoginException {
    	if(credential!=null){
			if(this.status!=null){
				if(credential.equals(this.status.getArtifact())){
					//fast return;
					return this.status.getUser();
				}
			}
    	}
        logout(false);
        IRequest req = RequestContext.getRequest();
        if (req == null) {
            throw new IllegalStateException("ERROR: not request in current context!");
        }
        if (!EasyServiceEnv.getEasyServiceEnv().isSecurityConfigEnabled()) {
            throw new IllegalStateException("ERROR: security config is disabled");
        }
        loginContext = new LoginContext(EasyServiceEnv.getEasyServiceEnv().getLoginEntryName(),
                new GeneralCallbackHandler(credential));
        loginContext.login();
        // Starts from bit 8 for a credential login and may add bit 2 for an IP user and bit 1 for
        // the id "$anonymous"; any failure while reading either property is swallowed, and that
        // bit stays unset.
        int loginType = 8;
        Subject subject = loginContext.getSubject();
        Set<UserPrincipal> ps = subject.getPrincipals(UserPrincipal.class);
        userPrincipal = ps.iterator().next();
        SessionContext.getSession().setAttribute("ILoginService.current_subject", subject);
        checkLoginPermission(subject, loginByCredentialPermission);
        status.setUser(userPrincipal.getUser());

        try {
            boolean ipUser = (Boolean) ClassInfoPool.getDafault().resolvePropertityValue(userPrincipal.getUser(),
                    "ipUser");
            if (ipUser) {
                loginType |= 2;
            }
        } catch (Throwable e) {
        }
        try {
            String id = (String) ClassInfoPool.getDafault().resolvePropertityValue(userPrincipal.getUser(), "id");
            if ("$anonymous".equals(id)) {
                loginType |= 1;
            }
        } catch (Throwable e) {
        }
        status.setType(loginType);
        // Checked after setType so the status tests see the bits just computed; when both tests
        // are false, bit 4 is added, so a type of 8 becomes 12.
        if (!status.isAmLogin() && !status.isIpLogin()) {
            status.setType(loginType | 4);
        }
        status.setArtifact(getArtifact());
        status.setLoginIp(req.getRemoteIp());
        status.setServerIp(req.getLocalIp());
        return userPrincipal.getUser();
    }
    private boolean isFederalLogin(Object credential) {
		return credential instanceof FederalArtifact;
	}

	/**
	 * Writes a header made of the fixed value 0x19 and a random seed in 0..126, both in base 36,
	 * then XORs every byte of "aid-sessionId" (platform default charset) with the seed and writes
	 * each result in base 36, padded to at least two characters. Example: seed 5 gives the header
	 * "p-5-", and byte 'a' (97) XOR 5 = 100 becomes "2s". A result that is negative prints with a
	 * minus sign, so the tokens are not all the same width.
	 */
	public static String generateArtifact(String aid,String sessionId, Random artifactSeed) {
        byte seed = (byte) artifactSeed.nextInt(127);
        byte ver = 0x19;
        StringBuilder sb=new StringBuilder(aid).append('-').append(sessionId);
        byte[] bs = sb.toString().getBytes();
        // The builder is emptied and reused for the output once the input bytes have been taken
        // from it.
        sb.delete(0, sb.length());
        sb.append(Integer.toString(ver, 36)).append("-").
        append(Integer.toString(seed, 36)).append("-");
         
        int bslen=bs.length;
        for (int i = 0; i < bslen; i++) {
            bs[i] ^= seed;
            String ss = Integer.toString(bs[i], 36);
            if(ss.length()<2) sb.append(0);
            sb.append(ss);
        }
        return sb.toString();
    }

    static Random artifactSeed = new Random();
    /**
     * Returns null before any login and an empty string while aid is unset. Otherwise the artifact
     * is generated once per session and cached under uas_artifact, which logout does not remove,
     * so a later login in the same session gets the same string.
     */
    public String getArtifact() {
    	if(this.userPrincipal==null){
    		return null;
    	}
    	if(aid==null){
    		return "";
    	}
        ISession session = SessionContext.getSession();
        String artifact = (String) session.getAttribute("uas_artifact");
        if (artifact == null) {
            artifact = generateArtifact(aid, session.getId(), artifactSeed);
            session.setAttribute("uas_artifact", artifact);
        }
        return artifact;
    }

    public static String getAid() {
        return aid;
    }

    public static void setAid(String aid) {
        LoginService.aid = aid;
    }
    /**
     * Does nothing when no one is logged in; otherwise it replaces the user on both the principal
     * and the status, so getUser and the status stay in step.
     */
    public void updateUser(Object user) {
        if(this.userPrincipal==null){
            return;
        }
        userPrincipal.setUser(user);
        status.setUser(user);
        lastUpdateTime=System.currentTimeMillis();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
    public LoginFullStatus getLoginFullStatus() {
        return status;
    }
    /**
     * Copies type, artifact and addresses into a new LoginStatus and leaves the user unset in the
     * copy.
     */
    public LoginStatus getLoginStatus() {
        LoginStatus rt = new LoginStatus();
        rt.setType(status.getType());
        rt.setArtifact(status.getArtifact());
        rt.setLoginIp(status.getLoginIp());
        rt.setServerIp(status.getServerIp());
        return rt;
    }
    /**
     * Each AndGetStatus method runs the matching login and then returns either the shared status
     * object or a fresh copy without the user.
     */
    public LoginStatus loginByAnonymousUserAndGetStatus(boolean getFullStatus)
            throws LoginException {
        loginByAnonymousUser();
        return getFullStatus?status:getLoginStatus();
    }
    public LoginStatus loginByCredentialAndGetStatus(Object credential,
            boolean getFullStatus) throws LoginException {
        loginByCredential(credential);
        return getFullStatus?status:getLoginStatus();
    }
    public LoginStatus loginByIpAndGetStatus(boolean getFullStatus)
            throws LoginException {
        loginByIp();
        return getFullStatus?status:getLoginStatus();
    }
    public LoginStatus loginByNamePasswordAndGetStatus(String user,
            String password, boolean getFullStatus) throws LoginException {
        loginByNamePassword(user, password);
        return getFullStatus?status:getLoginStatus();
    }
    /**
     * Always returns the shared status; after ending an active login it holds type 0 with a null
     * user, artifact and addresses.
     */
    public LoginStatus logoutAndGetStatus() throws LoginException {
        logout();
        return status;
    }
}
