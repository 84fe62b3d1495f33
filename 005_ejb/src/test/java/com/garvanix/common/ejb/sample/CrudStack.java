package com.garvanix.common.ejb.sample;

import com.garvanix.common.ejb.impl.UserTransactionImp;
import com.garvanix.common.ejb.manage.EntityIdGenerator;
import com.garvanix.common.ejb.manage.IEntityCRUDPrivateService;
import com.garvanix.common.ejb.manage.IEntityCRUDService;
import com.garvanix.common.ejb.manage.IdGeneratorService;
import com.garvanix.common.ejb.manage.saas.SAASEntityCRUDListener;
import com.garvanix.common.ejb.manage.saas.Tenant;
import com.garvanix.common.ejb.relation.EntityInfoPoolService;
import com.garvanix.common.es.ISession;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.saas.ISaasable;
import com.garvanix.common.saas.ITenant;
import com.garvanix.common.security.UserPrincipal;
import com.garvanix.osgi.es.util.EasyServiceManagerImpMock;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.transaction.UserTransaction;

/**
 * The standalone CRUD stack of unit "crud" (EntityInfoPoolService.getMock() on the data source of TestConf), with
 * id generators for Project, Task and Step, two tenants, and the SAAS listener that stamps the tenant on projects.
 */
public class CrudStack {
	public static EasyServiceManagerImpMock esm;
	public static IEntityCRUDService crud;
	public static IEntityCRUDPrivateService pcrud;
	public static UserTransaction utx;
	public static Tenant tenant1, tenant2;

	public interface Job<T> {
		T run() throws Exception;
	}

	/**
	 * Synchronized and idempotent: once crud is set, later calls from any test class return at
	 * once.
	 */
	public static synchronized void start() throws Exception {
		if (crud != null) {
			return;
		}
		// The configuration has to exist before the pool and the services below are created.
		TestConf.confAdmin();
		EntityInfoPoolService.getMock();
		esm = EasyServiceManagerImpMock.getMock();
		crud = esm.getService(IEntityCRUDService.class, "(unit=crud)");
		pcrud = esm.getService(IEntityCRUDPrivateService.class, "(unit=crud)");
		utx = UserTransactionImp.getMock();
		tx(new Job<Object>() {
			public Object run() throws Exception {
				// Entity class name and entity prefix; every generator shares the system prefix
				// "T".
				String[][] rows = { { Project.class.getName(), "PRJ" }, { Task.class.getName(), "TSK" },
						{ Step.class.getName(), "STP" } };
				for (String[] r : rows) {
					EntityIdGenerator g = new EntityIdGenerator();
					g.setEntityName(r[0]);
					g.setSystemPrefix("T");
					g.setEntityPrefix(r[1]);
					pcrud.create(g);
				}
				tenant1 = tenant("t1");
				tenant2 = tenant("t2");
				return null;
			}
		});
		// Refreshed after the commit, so the generator service reads the rows just stored.
		esm.getService(IdGeneratorService.class, "(unit=crud)").refresh();
		System.setProperty("umunit", "crud");
		// The SAAS listener is prepared only after the tenants exist.
		EasyServiceManagerImpMock.prepareMock(SAASEntityCRUDListener.class.getName());
	}

	static Tenant tenant(String id) throws Exception {
		Tenant t = new Tenant();
		t.setId(id);
		t.setName("tenant " + id);
		pcrud.create(t);
		return t;
	}

	/**
	 * Runs the job in a transaction: committed, or rolled back when the job throws.
	 */
	public static <T> T tx(Job<T> job) throws Exception {
		// The job's exception is rethrown unchanged after the rollback; commit runs only when
		// run() returns normally.
		utx.begin();
		T rt;
		try {
			rt = job.run();
		} catch (Exception e) {
			utx.rollback();
			throw e;
		}
		utx.commit();
		return rt;
	}

	/**
	 * Logs a user of the tenant in on this thread; null logs out.
	 */
	public static void login(String name, Tenant tenant) {
		login(name, (Object) new User(name, tenant));
	}

	/**
	 * Logs in on this thread a principal of that name whose user object is user; a null name logs out.
	 */
	public static void login(String name, Object user) {
		if (name == null) {
			SessionContext.setSession(null);
			return;
		}
		// The session holds one Subject with a single UserPrincipal that carries the user object,
		// stored under CURRENT_SUBJECT.
		Subject s = new Subject();
		s.getPrincipals().add(new UserPrincipal(name, user));
		final Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put(SessionContext.CURRENT_SUBJECT, s);
		SessionContext.setSession(new ISession() {
			public Object getAttribute(String n) {
				return attrs.get(n);
			}

			public void setAttribute(String n, Object v) {
				attrs.put(n, v);
			}

			public void removeAttribute(String n) {
				attrs.remove(n);
			}

			public String getId() {
				return "test";
			}
		});
	}

	/**
	 * The user object of a login; it carries that login's tenant. setTenant accepts only a Tenant,
	 * and any other ITenant throws ClassCastException.
	 */
	public static class User implements ISaasable {
		String name;
		Tenant tenant;

		User(String name, Tenant tenant) {
			this.name = name;
			this.tenant = tenant;
		}

		public ITenant getTenant() {
			return tenant;
		}

		public void setTenant(ITenant tenant) {
			this.tenant = (Tenant) tenant;
		}

		public String toString() {
			return name;
		}
	}
}
