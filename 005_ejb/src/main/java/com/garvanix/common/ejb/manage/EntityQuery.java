/*
 * Builds a tree of query conditions and converts it three ways: into JPA query text with named
 * parameters, into filter-rule text, and back from a parsed rule AST. A leaf compares one field
 * path with a value, and an inner node joins two subtrees with AND or OR, or negates one with NOT.
 * Every toEJBQuery overload ends in toEQL, which writes the select list, LEFT JOINs, WHERE, GROUP
 * BY, HAVING and ORDER BY, and then binds the collected parameters on a Query from the
 * EntityManager. Dotted paths are resolved by preparePrefix into join aliases "in0", "in1"…, using
 * alias and join maps that must be shared by every call for one statement, together with one
 * paramMap, so that aliases and parameter names "p0", "p1"… stay unique.
 */
package com.garvanix.common.ejb.manage;

import com.garvanix.aas.rt.AASRuntimeContext;
import com.garvanix.aas.rt.Interpreter;
import com.garvanix.aas.rt.JavaType2AASTypeUtil;
import com.garvanix.aas.util.CompiledAST;
import com.garvanix.aas.util.PolicyRuleParseEx;
import com.garvanix.aas.util.PolicyRuleParseException;
import com.garvanix.common.convert.ConvertException;
import com.garvanix.common.ejb.relation.EntityInfo;
import com.garvanix.common.ejb.relation.EntityProperty;
import com.garvanix.common.ejb.relation.EntityRelation;
import com.garvanix.common.ejb.relation.IEntityFullInfoPool;
import com.garvanix.common.ejb.relation.IEntityInfoPool;
import com.garvanix.common.es.SessionContext;
import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.reflect.EasyConverter;
import com.garvanix.common.reflect.IMember;
import com.garvanix.common.reflect.ObjectRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * One node of a condition tree. A nonzero basicType makes it a leaf that uses field and value.
 * Otherwise it is a logical node that uses logicType, left and right.
 */
public class EntityQuery {
	// basicType
	public static final int EXACT = 1;
	/**
	 * Matches values that start with the given text. The query text gets "%" appended to the bound
	 * value, and rule text gets "*" appended.
	 */
	public static final int PREFIX_LIKE = 2;// PreLike-->Like
	public static final int LIKE = 3;
	public static final int GREATER = 4;
	public static final int LESSER = 5;
	public static final int GREATER_OR_EQUAL = 6;
	public static final int LESSER_OR_EQUAL = 7;

	// logicType
	public static final int AND = -1;
	public static final int OR = -2;
	public static final int NOT = -3;
	/**
	 * Zero is the default for both logicType and basicType. A basicType of INNER is what marks a
	 * node as logical rather than a leaf.
	 */
	public static final int INNER = 0;
	public static final int LEFT_OUTER = 1;

	// agg function
	public static final int MAX = 0;
	public static final int MIN = 1;
	public static final int COUNT = 2;
	public static final int SUM = 3;

	/**
	 * Logical nodes left at INNER or LEFT_OUTER are rendered with no operator between their
	 * children.
	 */
	int logicType = INNER;
	int basicType = INNER;
	String field;
	Object value;
	EntityQuery left, right;
	/**
	 * Turns string values into the target property's type in toEJBQueryHelp, for example "42" into
	 * an Integer for a numeric property.
	 */
	transient EasyConverter converter = EasyConverter.getDefaultInstance();

	/**
	 * Both sentinels are built with the no-argument constructor, so neither carries a field, a
	 * value or any children.
	 */
	public static final EntityQuery NO_FILTER_QUERY = new EntityQuery();
	public static final EntityQuery FILTER_ALL_QUERY = new EntityQuery();
	/**
	 * Maps comparison basic types to their rule-text operators. PREFIX_LIKE and LIKE are absent,
	 * so entityQuery2FilterRule sends them to its "~=" branches instead.
	 */
	static Map<Integer, String> commonOpMap = new HashMap<Integer, String>();

	static {
		commonOpMap.put(EXACT, "=");
		commonOpMap.put(GREATER, ">");
		commonOpMap.put(LESSER, "<");
		commonOpMap.put(GREATER_OR_EQUAL, ">=");
		commonOpMap.put(LESSER_OR_EQUAL, "<=");
	}

	public EntityQuery() {
		super();
	}

	public EntityQuery(int basicType, String field, Object value) {
		super();
		this.basicType = basicType;
		this.field = field;
		this.value = value;
	}

	/**
	 * 
	 * @return true if this entityQuery is a basic Query. such as EXACT query(name
	 *         =?) or LIKE query(name like %?%)
	 */
	public boolean isBasicQuery() {
		// Only leaves have a nonzero basicType. Nodes built by the logical constructor keep the
		// default INNER and return false.
		if (basicType != INNER) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a logical node. Both renderers dereference right without a null check, so a logical
	 * node needs a right child.
	 */
	public EntityQuery(int logicType, EntityQuery left, EntityQuery right) {
		super();
		this.logicType = logicType;
		this.left = left;
		this.right = right;
	}

	public static EntityQuery createBasicQuery(int basicType, String field, Object value) {
		return new EntityQuery(basicType, field, value);
	}

	public static EntityQuery createExactQuery(String field, Object value) {
		return new EntityQuery(EXACT, field, value);
	}

	public static EntityQuery createPrefixLikeQuery(String field, Object value) {
		return new EntityQuery(PREFIX_LIKE, field, value);
	}

	public static EntityQuery createLikeQuery(String field, Object value) {
		return new EntityQuery(LIKE, field, value);
	}

	public static EntityQuery createGreaterQuery(String field, Object value) {
		return new EntityQuery(GREATER, field, value);
	}

	public static EntityQuery createLesserQuery(String field, Object value) {
		return new EntityQuery(LESSER, field, value);
	}

	public static EntityQuery createGreaterOrEqualQuery(String field, Object value) {
		return new EntityQuery(GREATER_OR_EQUAL, field, value);
	}

	public static EntityQuery createLesserOrEqualQuery(String field, Object value) {
		return new EntityQuery(LESSER_OR_EQUAL, field, value);
	}

	public static EntityQuery createAndQuery(EntityQuery left, EntityQuery right) {
		return new EntityQuery(AND, left, right);
	}

	public static EntityQuery createOrQuery(EntityQuery left, EntityQuery right) {
		return new EntityQuery(OR, left, right);
	}

	/**
	 * 
	 * @param q
	 *            the EntityQuery should be reversed
	 * @return a reverse Entity.(The true of this,the false of the new)
	 */
	public static EntityQuery createNotQuery(EntityQuery q) {
		// A NOT node keeps its single operand on the right and leaves left null. Both renderers
		// then emit only " NOT (operand)".
		return new EntityQuery(NOT, (EntityQuery) null, q);
	}

	public static EntityQuery createLogicQuery(int logicType, EntityQuery left, EntityQuery right) {
		// A NOT node holds one operand, so a two-operand NOT is rewritten as left AND (NOT right).
		if (logicType == NOT) {
			return new EntityQuery(AND, left, createNotQuery(right));
		}
		return new EntityQuery(logicType, left, right);
	}

	public Query toEJBQuery(EntityManager em, EntityInfo entityInfo) {
		return toEJBQuery(em, entityInfo, false);
	}

	public Query toEJBQuery(EntityManager em, EntityInfo entityInfo, boolean isCount) {

		// The instance forms pass this as the root and delegate to the static overloads, which all
		// end in the eight-argument builder below.
		return toEJBQuery(this, em, entityInfo, isCount);
	}

	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo) {
		return toEJBQuery(query, em, entityInfo, false, null);
	}

	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo,
			Collection<SortFieldInfo> sortFields, List<String> returnFields) {
		return toEJBQuery(query, em, entityInfo, false, sortFields, returnFields);
	}

	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo,
			Collection<SortFieldInfo> sortFields) {
		return toEJBQuery(query, em, entityInfo, false, sortFields);
	}

	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo,
			Map<Integer, SortFieldInfo> sortFields) {
		// Sort order follows the map's values() iteration, so a TreeMap keyed by position yields
		// the fields in key order.
		return toEJBQuery(query, em, entityInfo, false, sortFields.values());
	}

	public static Query toEJBCountQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo) {
		// A count query is built with no sort fields, because toEQL drops sorting for counts in
		// any case.
		return toEJBQuery(query, em, entityInfo, true, null);
	}

	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo, boolean isCount) {
		return toEJBQuery(query, em, entityInfo, isCount, null);
	}

	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo, boolean isCount,
			Collection<SortFieldInfo> sortFields) {
		return toEJBQuery(query, em, entityInfo, isCount, sortFields, null);
	}

	/**
	 * Renders the full statement text first, then binds every collected parameter by name. The
	 * text and paramMap must come from the same toEQL call, because the ":pN" markers in the text
	 * refer to keys in that map.
	 */
	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo, boolean isCount,
			Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupBys,
			EntityQuery havingClause) {
		// Parameters are named "p" plus the map size at the moment they are added, so this map
		// must start empty for each statement.
		TreeMap<String, Object> paramMap = new TreeMap<String, Object>();
		StringBuilder qstr = toEQL(query, entityInfo, paramMap, isCount, sortFields, returnFields, groupBys,
				havingClause);
		Query q = em.createQuery(qstr.toString());
		for (Map.Entry<String, Object> en : paramMap.entrySet()) {
			q.setParameter(en.getKey(), en.getValue());
		}
		return q;
	}

	public Query toEJBQuery(EntityManager em, EntityInfo entityInfo, Collection<SortFieldInfo> sortFields,
			List<String> returnFields, List<String> groupBys, EntityQuery havingClause) {
		return toEJBQuery(this, em, entityInfo, false, sortFields, returnFields, groupBys, havingClause);
	}

	public Query toEJBQuery(EntityManager em, EntityInfo entityInfo, boolean isCount, Collection<SortFieldInfo> sortFields,
			List<String> returnFields, List<String> groupBys, EntityQuery havingClause) {
		return toEJBQuery(this, em, entityInfo, isCount, sortFields, returnFields, groupBys, havingClause);
	}

	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo,
			Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupBys,
			EntityQuery havingClause) {
		return toEJBQuery(query, em, entityInfo, false, sortFields, returnFields, groupBys, havingClause);
	}

	public Query toEJBQuery(EntityManager em, EntityInfo entityInfo, Collection<SortFieldInfo> sortFields,
			List<String> returnFields) {
		return toEJBQuery(this, em, entityInfo, false, sortFields, returnFields, null, null);
	}

	public Query toEJBQuery(EntityManager em, EntityInfo entityInfo, boolean isCount,
			Collection<SortFieldInfo> sortFields, List<String> returnFields) {
		return toEJBQuery(this, em, entityInfo, isCount, sortFields, returnFields, null, null);
	}

	public static Query toEJBQuery(EntityQuery query, EntityManager em, EntityInfo entityInfo, boolean isCount,
			Collection<SortFieldInfo> sortFields, List<String> returnFields) {
		return toEJBQuery(query, em, entityInfo, isCount, sortFields, returnFields, null, null);
	}

	public Query toEJBCountQuery(EntityManager em, EntityInfo entityInfo) {
		return toEJBQuery(em, entityInfo, true);
	}

	public static StringBuilder toEQL(EntityQuery query, EntityInfo entityInfo, TreeMap<String, Object> paramMap) {
		return toEQL(query, entityInfo, paramMap, false, null);
	}

	public static StringBuilder toEQL(EntityQuery query, EntityInfo entityInfo, TreeMap<String, Object> paramMap,
			boolean isCount) {
		return toEQL(query, entityInfo, paramMap, isCount, null);
	}

	public static StringBuilder toEQL(EntityQuery query, EntityInfo entityInfo, TreeMap<String, Object> paramMap,
			List<String> returnFields, List<String> groupBys) {
		return toEQL(query, entityInfo, paramMap, false, null, returnFields, groupBys, null);
	}

	public static StringBuilder toEQL(EntityQuery query, EntityInfo entityInfo, TreeMap<String, Object> paramMap,
			List<String> returnFields, List<String> groupBys, EntityQuery havingClause) {
		return toEQL(query, entityInfo, paramMap, false, null, returnFields, groupBys, havingClause);
	}

	/**
	 * Builds the JPQL text. The root alias is the lowercase entity name, for example "employee"
	 * for Employee. Conditions are rendered before the FROM clause is assembled, because resolving
	 * dotted paths in the select list, WHERE, ORDER BY and GROUP BY adds entries to inMap that
	 * become LEFT JOINs.
	 */
	public static StringBuilder toEQL(EntityQuery query, EntityInfo entityInfo, TreeMap<String, Object> paramMap,
			boolean isCount, boolean isDistinct, Collection<SortFieldInfo> sortFields, List<String> returnFields,
			List<String> groupBys, EntityQuery havingClause) {
		// beanVarPrefixMap maps a path prefix such as "dept" to the alias that replaces it, for
		// example "in0". inMap maps a join path such as "employee.dept" to its alias. The
		// LinkedHashMap keeps insertion order, so the joins come out in alias-number order.
		TreeMap<String, String> beanVarPrefixMap = new TreeMap<String, String>();
		Map<String, String> inMap = new LinkedHashMap<String, String>();
		// These holders are out-parameters that toEJBQueryHelp fills only when sort or group
		// fields are given. They stay null otherwise, and the matching clause is then omitted.
		ObjectRef<StringBuilder> orderBy = new ObjectRef<StringBuilder>();
		ObjectRef<StringBuilder> groupBy = new ObjectRef<StringBuilder>();
		StringBuilder selects = new StringBuilder();
		if (returnFields != null && !returnFields.isEmpty()) {
			prepareFields(entityInfo, returnFields, beanVarPrefixMap, inMap, selects);
		} else {
			// A plain count counts the id property, as in "COUNT(employee.id)". With isDistinct
			// set, the whole entity alias is counted instead.
			if (isCount && !isDistinct) {
				selects.append(entityInfo.getName().toLowerCase()).append(".")
						.append(entityInfo.getSimpleIdProperty().getName());
			} else {
				selects.append(entityInfo.getName().toLowerCase());
			}
		}
		// Sorting is suppressed for counts, so a count never gets an ORDER BY clause.
		StringBuilder conditions = toEJBQueryHelp(query, entityInfo, beanVarPrefixMap, inMap, paramMap,
				isCount ? null : sortFields, groupBys, orderBy, groupBy);
		StringBuilder qstr = new StringBuilder("SELECT ");
		if (isCount) {
			qstr.append("COUNT(");
		}
		qstr.append(selects);
		if (isCount) {
			qstr.append(")");
		}
		qstr.append(" FROM ").append(entityInfo.getName()).append(" ").append(entityInfo.getName().toLowerCase());
		// Each resolved relation path becomes one join, for example " LEFT JOIN employee.dept
		// in0".
		for (Map.Entry<String, String> je : inMap.entrySet()) {
			qstr.append(" ").append("LEFT JOIN ").append(je.getKey()).append("").append(" ").append(je.getValue());
		}
		// conditions is null only when query is null, and then no WHERE clause is written. For
		// example, LIKE on name with "ab" yields "SELECT employee FROM Employee employee WHERE
		// employee.name LIKE :p0", with p0 bound to "%ab%".
		if (conditions != null) {
			qstr.append(" WHERE ").append(conditions);
		}
		if (groupBy.getValue() != null) {
			qstr.append(" ").append(groupBy.getValue());
		}
		// The HAVING tree shares the alias maps and paramMap, so its parameters continue numbering
		// after those of the WHERE clause.
		if (havingClause != null) {
			qstr.append(" HAVING ");
			qstr.append(toEJBQueryHelp(havingClause, entityInfo, beanVarPrefixMap, inMap, paramMap, null, null, null,
					null));
		}
		if (orderBy.getValue() != null) {
			qstr.append(" ").append(orderBy.getValue());
		}
		return qstr;
	}

	public static StringBuilder toEQL(EntityQuery query, EntityInfo entityInfo, TreeMap<String, Object> paramMap,
			boolean isCount, Collection<SortFieldInfo> sortFields, List<String> returnFields, List<String> groupBys,
			EntityQuery havingClause) {
		return toEQL(query, entityInfo, paramMap, isCount, false, sortFields, returnFields, groupBys, havingClause);
	}

	/**
	 * Appends a comma-separated select list. A plain name is qualified by the root alias, and a
	 * dotted path is rewritten to its join alias. An aggregate such as "avg(dept.salary)" is
	 * unwrapped, resolved and wrapped again, for example into "avg(in0.salary)".
	 */
	public static void prepareFields(EntityInfo entityInfo, List<String> returnFields,
			TreeMap<String, String> beanVarPrefixMap, Map<String, String> inMap, StringBuilder selects) {
		boolean isFirst = true;
		for (String f : returnFields) {
			String orgf = f;
			String function = null;
			// A "(" must appear after position 0. The function name is the text before it, and the
			// argument runs up to the first ")".
			if (orgf.indexOf("(") > 0) {// support avg(a.b)
				f = orgf.substring(orgf.indexOf('(') + 1, orgf.indexOf(')'));
				function = orgf.substring(0, orgf.indexOf('('));
			}
			int spos = f.lastIndexOf('.');
			String selectField = new StringBuilder(entityInfo.getName().toLowerCase()).append(".").append(f).toString();
			// Only a dot after position 0 marks a path. The prefix is resolved first so that
			// beanVarPrefixMap holds its alias before it is read.
			if (spos > 0) {
				preparePrefix(f.substring(0, spos), f.substring(spos + 1), entityInfo, null, beanVarPrefixMap, inMap);
				selectField = new StringBuilder(String.valueOf(beanVarPrefixMap.get(f.substring(0, spos)))).append(".")
						.append(f.substring(spos + 1)).toString();
			}
			if (!isFirst) {
				selects.append(",");
			}
			if (function != null) {// support avg(a.b)
				selects.append(function).append("(").append(selectField).append(")");
			} else {
				selects.append(selectField);
			}
			isFirst = false;
		}
	}

	public static StringBuilder toEQL(EntityQuery query, EntityInfo entityInfo, TreeMap<String, Object> paramMap,
			boolean isCount, Collection<SortFieldInfo> sortFields) {
		return toEQL(query, entityInfo, paramMap, isCount, sortFields, null, null, null);
	}

	/**
	 * Resolves the relation prefix of a dotted path and records aliases as it goes. Returns the
	 * relation or embedded property that the final field names, or null when that field is a plain
	 * property. Example with root Employee, prefix "dept" and field "name": dept is a relation, so
	 * join "employee.dept" gets alias "in0", "dept" maps to "in0", and the caller writes
	 * "in0.name".
	 */
	private static EntityRelation preparePrefix(String prefix, String field, EntityInfo root,
			TreeMap<String, EntityRelation> varRelationMap, TreeMap<String, String> beanVarPrefixMap,
			Map<String, String> inMap) {
		// The cache of relations per prefix lives only for one resolution unless the caller
		// supplies its own map. toEJBQueryHelp supplies one so that it can read back the relation
		// of the head.
		if (varRelationMap == null) {
			varRelationMap = new TreeMap<String, EntityRelation>();
		}
		// A prefix that was already resolved in this resolution returns its relation again without
		// adding aliases a second time.
		EntityRelation r = varRelationMap.get(prefix);
		if (r != null) {// 已经转变为in关系
			return r;
		}
		String var = null;
		int pos = prefix.indexOf('.');
		String inPrefix = null;
		// A two-segment prefix such as "dept.manager" first resolves "dept" with field "manager".
		// That call joins "employee.dept in0" and "in0.manager in1" and maps "dept.manager" to
		// "in1", so a field such as "name" is then written as "in1.name".
		if (pos > 0) {// a ,a.b.c : make in(a,b),b.c
			r = preparePrefix(prefix.substring(0, pos), prefix.substring(pos + 1), root, varRelationMap,
					beanVarPrefixMap, inMap);
			if (r == null) {
				// The middle segment of a path must itself be a relation or an embedded property,
				// because its target entity is needed for the next step.
				throw new IllegalArgumentException(prefix + "." + field + " MUST be an entity relation");
			}
			inPrefix = beanVarPrefixMap.get(prefix.substring(0, pos));
		} else {// 单字段，如：a
			String rootField = prefix;
			r = root.getRelation(rootField);
			if (r == null) {
				EntityProperty p = root.getProperty(rootField);
				// A first segment that is neither a relation nor an embedded property cannot carry
				// a sub-field, so the path is rejected.
				if (p == null || !p.isEmbed()) {
					throw new IllegalArgumentException(rootField + " MUST be an entity relation");
				}
				// An embedded property is wrapped as a relation so that the code below can treat
				// both cases alike.
				r = new EntityRelation(root.getType(), p.getType(), p.getPtype(), p, null);
			}
			varRelationMap.put(rootField, r);
			var = new StringBuilder(root.getName().toLowerCase()).append(".").append(rootField).toString();
			// Only a real relation gets a join alias. Aliases come from the current size of inMap,
			// so the same join path always reuses its first alias. An embedded prefix keeps the
			// path form, for example "employee.addr".
			if (r.isRelation()) {// 对于a.xxx，如果a表示一个实体关系（非embed)，那么应该修改为对a的独立查询语句，这里给in加一个别名
				String inkey = new StringBuilder(root.getName().toLowerCase()).append(".").append(rootField).toString();
				var = inMap.get(inkey);
				if (var == null) {
					int size = inMap.size();
					var = new StringBuilder("in").append(size).toString();
					inMap.put(inkey, var);
				}
				inPrefix = var;
			}
			beanVarPrefixMap.put(rootField, var);
		}
		// 此处的field不会是多字段树形结构
		if (!r.isEmbed()) {
			var = new StringBuilder(String.valueOf(inPrefix)).append(".").append(field).toString();
		}
		// Checks whether the last field is itself a relation on the target entity. If it is, that
		// field also gets a join alias, so that longer paths can continue from it.
		EntityInfo ei = root.getEntityInfoPool().getEntityInfo(r.getTo());
		if (ei != null) {
			r = ei.getRelation(field);
			if (r == null) {
				EntityProperty p = ei.getProperty(field);
				if (p != null && p.isEmbed()) {
					r = new EntityRelation(ei.getType(), p.getType(), p.getPtype(), p, null);
				}
			}
		}
		if (r != null && !r.isEmbed()) {
			String inkey = new StringBuilder(String.valueOf(inPrefix)).append(".").append(field).toString();
			var = inMap.get(inkey);
			if (var == null) {
				int size = inMap.size();
				var = new StringBuilder("in").append(size).toString();
				inMap.put(inkey, var);
			}
		}
		// Records the alias for the full path. The relation is cached only when one was found.
		beanVarPrefixMap.put(new StringBuilder(prefix).append(".").append(field).toString(), var);
		if (r != null) {
			varRelationMap.put(new StringBuilder(prefix).append(".").append(field).toString(), r);
		}
		return r;
	}

	public String toString() {
		return getSimpleCondition().toString();
	};

	/**
	 * Renders the tree as readable text for toString. Values are inlined raw, paths are not
	 * resolved, and no parameters are bound. A null value prints as empty. For example, an AND of
	 * EXACT name "x" and LIKE code "ab" gives "(name = x) AND (code LIKE %ab%)".
	 */
	public StringBuilder getSimpleCondition() {
		StringBuilder conditions = new StringBuilder();
		String tmpValue = value == null ? "" : value.toString();
		if (isBasicQuery()) {
			conditions.append(field);
			switch (basicType) {
			case EXACT:
				conditions.append(" = ");
				break;
			case PREFIX_LIKE:
				tmpValue = tmpValue + "%";
				conditions.append(" LIKE ");
				break;
			case LIKE:
				tmpValue = "%" + tmpValue + "%";
				conditions.append(" LIKE ");
				break;
			case GREATER:
				conditions.append(" > ");
				break;
			case LESSER:
				conditions.append(" < ");
				break;
			case GREATER_OR_EQUAL:
				conditions.append(" >= ");
				break;
			case LESSER_OR_EQUAL:
				conditions.append(" <= ");
				break;
			}
			conditions.append(tmpValue);
		} else {
			if (left != null) {
				StringBuilder lc = left.getSimpleCondition();
				conditions.append("(").append(lc).append(")");
			}
			switch (getLogicType()) {
			case INNER:
			case LEFT_OUTER:
				break;
			case OR:
				conditions.append(" OR ");
				break;
			case AND:
				conditions.append(" AND ");
				break;
			case NOT:
				conditions.append(" NOT ");
				break;
			}
			// Logical nodes always render their right child, so NOT nodes, which have no left
			// child, come out as " NOT (…)".
			StringBuilder rc = right.getSimpleCondition();
			conditions.append("(").append(rc).append(")");
		}

		return conditions;
	}

	/**
	 * Builds the ORDER BY and GROUP BY text into the holders, and then returns the condition text
	 * for the tree, or null for a null tree. Recursive calls pass null for sorting, grouping and
	 * the holders, so only the top-level call produces those clauses. All levels share the alias
	 * maps and paramMap, so aliases and parameter names stay unique across the whole tree.
	 */
	@SuppressWarnings("unchecked")
	public static StringBuilder toEJBQueryHelp(EntityQuery query, EntityInfo entityInfo,
			TreeMap<String, String> beanVarPrefixMap, Map<String, String> inMap, TreeMap<String, Object> paramMap,
			Collection<SortFieldInfo> sortFields, List<String> groupByFields, ObjectRef<StringBuilder> orderBy,
			ObjectRef<StringBuilder> groupBy) {
		StringBuilder orderby = new StringBuilder();
		if (sortFields != null && !sortFields.isEmpty()) {
			orderby.append("ORDER BY ");
			boolean isFirst = true;
			for (SortFieldInfo sf : sortFields) {
				String svar = sf.getField();
				String orderbyField = new StringBuilder(entityInfo.getName().toLowerCase()).append(".").append(svar)
						.toString();
				// Sort paths are resolved like select paths. For example, "-dept.name" parsed into
				// a SortFieldInfo gives "in0.name DESC".
				int spos = svar.lastIndexOf('.');
				if (spos > 0) {
					preparePrefix(svar.substring(0, spos), svar.substring(spos + 1), entityInfo, null, beanVarPrefixMap,
							inMap);
					orderbyField = new StringBuilder(String.valueOf(beanVarPrefixMap.get(svar.substring(0, spos))))
							.append(".").append(svar.substring(spos + 1)).toString();
				}
				if (!isFirst) {
					orderby.append(",");
				}
				orderby.append(orderbyField).append(sf.isASC ? " ASC" : " DESC");
				isFirst = false;
			}
			orderBy.setValue(orderby);
		}
		if (groupByFields != null && !groupByFields.isEmpty()) {
			StringBuilder groupby = new StringBuilder();
			groupby.append("GROUP BY ");
			boolean isFirst = true;
			for (String svar : groupByFields) {
				String gbyField = new StringBuilder(entityInfo.getName().toLowerCase()).append(".").append(svar)
						.toString();
				int spos = svar.lastIndexOf('.');
				if (spos > 0) {
					preparePrefix(svar.substring(0, spos), svar.substring(spos + 1), entityInfo, null, beanVarPrefixMap,
							inMap);
					gbyField = new StringBuilder(String.valueOf(beanVarPrefixMap.get(svar.substring(0, spos))))
							.append(".").append(svar.substring(spos + 1)).toString();
				}
				if (!isFirst) {
					groupby.append(",");
				}
				groupby.append(gbyField);
				isFirst = false;
			}
			groupBy.setValue(groupby);
		}

		// Sort and group clauses are produced even when there is no condition tree.
		if (query == null) {
			return null;
		}
		EasyConverter converter = query.getConverter();
		StringBuilder conditions = new StringBuilder();
		if (query.isBasicQuery()) {
			String var = query.getField();
			Object value = query.getValue();
			String orgf = var;
			String function = null;
			// An aggregate field such as "max(salary)" keeps its function and is compared on the
			// wrapped column, which lets HAVING clauses test aggregates.
			if (orgf.indexOf("(") > 0) {// support avg(a.b)
				var = orgf.substring(orgf.indexOf('(') + 1, orgf.indexOf(')'));
				function = orgf.substring(0, orgf.indexOf('('));
			}
			String conditonField = new StringBuilder(entityInfo.getName().toLowerCase()).append(".").append(var)
					.toString();
			int pos = var.lastIndexOf('.');
			Class valueType = null;
			// For a path, the value type is that of the last field on the target class of the head
			// relation. That relation is read from the per-call varRelationMap that preparePrefix
			// filled.
			if (pos > 0) {
				String head = var.substring(0, pos);
				String last = var.substring(pos + 1);
				TreeMap<String, EntityRelation> varRelationMap = new TreeMap<String, EntityRelation>();
				preparePrefix(head, last, entityInfo, varRelationMap, beanVarPrefixMap, inMap);
				conditonField = new StringBuilder(String.valueOf(beanVarPrefixMap.get(head))).append(".").append(last)
						.toString();
				EntityRelation r = varRelationMap.get(head);
				valueType = entityInfo.getEntityInfoPool().getClassInfoPool().getClassInfo(r.getTo())
						.getProperty(var.substring(pos + 1)).getType();
				varRelationMap.clear();
			} else {// 单字段，如：a
				// A plain field must be a known property of the root entity, otherwise the query
				// is rejected.
				IMember m = entityInfo.getProperty(var);
				if (m == null) {
					throw new IllegalArgumentException(var + " is  an illegal property");
				}
				valueType = entityInfo.getProperty(var).getType();
			}
			if (value instanceof String) {
				String strv = (String) value;
				// A value of the form "#{expr}" is evaluated at render time, with the current
				// session user in the interpreter context. The result replaces the string before
				// type conversion. Any evaluation failure is rethrown as IllegalArgumentException.
				if (strv.startsWith("#{") && strv.endsWith("}")) {
					AASRuntimeContext ctx = new AASRuntimeContext();
					ctx.fillEnv(null, null);
					ctx.fillInitUser(SessionContext.getCurrentUser());
					try {
						value = Interpreter.evalObject(ctx, strv.substring("#{".length(), strv.length() - 1));
					} catch (Throwable e) {
						throw new IllegalArgumentException(e.getMessage(), e);
					}
				}
			}
			// A string value for a non-string property is converted to the property type. A
			// display format from the entity UI info is used when the pool provides one. A failed
			// conversion becomes IllegalArgumentException.
			if (valueType != String.class && value != null && value.getClass() == String.class) {
				if (!converter.canConvertToSimpleString(valueType)) {
					throw new IllegalArgumentException("\"" + value + "\" can not convert to " + valueType);
				}
				IEntityInfoPool pool = entityInfo.getEntityInfoPool();
				Object format = null;
				if (pool instanceof IEntityFullInfoPool) {
					IEntityFullInfoPool fpool = (IEntityFullInfoPool) pool;
					EntityUIInfo eui = fpool.getEntityUIInfo(entityInfo.getType());
					if (eui != null) {
						// 从属性获取format
						EntityUIPropertyInfo euipi = eui.getEntityUIPropertyInfo(var);
						if (euipi != null) {
							format = euipi.format();
						}
					}
				}
				try {
					value = converter.convertString(valueType, value.toString(), format);
				} catch (ConvertException e) {
					throw new IllegalArgumentException("\"" + value + "\" can not convert to " + valueType);
				}
			}
			// support avg(a.b)
			if (function != null) {
				StringBuilder cf = new StringBuilder(function);
				cf.append("(").append(conditonField).append(")");
				conditonField = cf.toString();
			}
			conditions.append(conditonField);
			switch (query.basicType) {
			case EXACT:
				// EXACT with a null value becomes "is null", and no parameter is bound because the
				// null check below skips it.
				if (value == null) {
					conditions.append(" is null ");
				} else {
					conditions.append(" = ");
				}
				break;
			case PREFIX_LIKE:
				// LIKE forms need a String value at this point, after any macro evaluation and
				// conversion.
				if (value.getClass() != String.class) {
					throw new IllegalArgumentException(valueType + " can not support LIKE query");
				}
				// Wildcards go into the bound parameter, not into the query text, so "ab" is bound
				// as "ab%".
				value = value + "%";
				conditions.append(" LIKE ");
				break;
			case LIKE:
				if (value.getClass() != String.class) {
					throw new IllegalArgumentException(valueType + " can not support LIKE query");
				}
				value = "%" + value + "%";
				conditions.append(" LIKE ");
				break;
			case GREATER:
				conditions.append(" > ");
				break;
			case LESSER:
				conditions.append(" < ");
				break;
			case GREATER_OR_EQUAL:
				conditions.append(" >= ");
				break;
			case LESSER_OR_EQUAL:
				conditions.append(" <= ");
				break;
			}
			// The next parameter name comes from the map size. With p0 and p1 already bound, this
			// value becomes ":p2".
			if (value != null) {
				int size = paramMap.size();
				String param = new StringBuilder("p").append(size).toString();
				conditions.append(":").append(param);
				paramMap.put(param, value);
			}
		} else {
			if (query.getLeft() != null) {
				StringBuilder lc = toEJBQueryHelp(query.getLeft(), entityInfo, beanVarPrefixMap, inMap, paramMap, null,
						null, null, null);
				conditions.append("(").append(lc).append(")");
			}
			switch (query.getLogicType()) {
			case INNER:
			// Both values produce no operator, so the children are simply written side by side in
			// parentheses.
			case LEFT_OUTER:// 暂时不支持
				break;
			case OR:
				conditions.append(" OR ");
				break;
			case AND:
				conditions.append(" AND ");
				break;
			case NOT:
				conditions.append(" NOT ");
				break;
			}
			StringBuilder rc = toEJBQueryHelp(query.getRight(), entityInfo, beanVarPrefixMap, inMap, paramMap, null,
					null, null, null);
			conditions.append("(").append(rc).append(")");
		}
		return conditions;
	}

	public int getBasicType() {
		return basicType;
	}

	public void setBasicType(int basicType) {
		this.basicType = basicType;
	}

	/**
	 * The basic type is exposed as a decimal string, for example "3" for LIKE. The setter parses
	 * it back and throws NumberFormatException on non-numeric text.
	 */
	public String getBasicTypeStr() {
		return basicType + "";
	}

	public void setBasicTypeStr(String basicType) {
		this.basicType = Integer.parseInt(basicType);
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public EntityQuery getLeft() {
		return left;
	}

	public void setLeft(EntityQuery left) {
		this.left = left;
	}

	public int getLogicType() {
		return logicType;
	}

	public void setLogicType(int logicType) {
		this.logicType = logicType;
	}

	public EntityQuery getRight() {
		return right;
	}

	public void setRight(EntityQuery right) {
		this.right = right;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public EasyConverter getConverter() {
		return converter;
	}

	public void setConverter(EasyConverter converter) {
		this.converter = converter;
	}

	// rule AST operator type -> basicType
	static Map<Integer, Integer> ruleOP2QueryOP = new HashMap<Integer, Integer>();

	static {
		// LIKE and HAS have no entry here, because filterRule2EntityQuery handles them in their
		// own branches.
		ruleOP2QueryOP.put(CompiledAST.EQ, EntityQuery.EXACT);
		ruleOP2QueryOP.put(CompiledAST.GT, EntityQuery.GREATER);
		ruleOP2QueryOP.put(CompiledAST.LT, EntityQuery.LESSER);
		ruleOP2QueryOP.put(CompiledAST.GE, EntityQuery.GREATER_OR_EQUAL);
		ruleOP2QueryOP.put(CompiledAST.LE, EntityQuery.LESSER_OR_EQUAL);
	}

	/**
	 * Renders the tree as rule text, the reverse of filterRule2EntityQuery. AND and OR become "&"
	 * and "|", NOT becomes "!(…)", comparisons use commonOpMap, the LIKE forms use "~=" with "*"
	 * wildcards, and EXACT through a collection property uses "has".
	 */
	public static String entityQuery2FilterRule(EntityQuery query, EntityInfo entityInfo) {
		if (query == null) {
			return null;
		}
		if (query.getLeft() != null || query.getRight() != null) {
			if (query.getLogicType() == AND || query.getLogicType() == OR) {// 将多个查询条件查出，如果存在多值查询，则需要()
				String left = entityQuery2FilterRule(query.getLeft(), entityInfo);
				// Leaves keep logicType INNER and stay bare, while logical children are
				// parenthesised. For example, a = 1 AND (b OR c) renders as a="1"&(…|…) when the
				// values are strings.
				if (query.getLeft().logicType != INNER) {
					left = "(" + left + ")";
				}
				String right = entityQuery2FilterRule(query.getRight(), entityInfo);
				if (query.getRight().logicType != INNER) {
					right = "(" + right + ")";
				}
				return left + ((query.getLogicType() == AND) ? "&" : "|") + right;
			} else {
				// Any other logical type, NOT included, renders its one present child negated. NOT
				// keeps that child on the right.
				String right = entityQuery2FilterRule(query.getLeft() != null ? query.getLeft() : query.getRight(),
						entityInfo);
				right = "!(" + right + ")";
				return right;
			}
		} else {
			if (commonOpMap.containsKey(query.getBasicType())) {
				String value;
				// A "#{expr}" value is unwrapped to the bare expression so the rule evaluates it.
				// Other strings are quoted, dates become a datetime literal, and everything else
				// uses toString.
				if (query.getValue() instanceof String) {
					String queryStr = (String) query.getValue();
					if (queryStr.startsWith("#{") && queryStr.endsWith("}")) {
						value = queryStr.substring("#{".length(), queryStr.length() - 1);
					} else {
						value = "\"" + query.getValue() + "\"";
					}
				} else if (query.getValue() instanceof Date) {
					try {
						value = "datetime '" + JavaType2AASTypeUtil.getGeneralData(query.getValue()).toString()
								+ "'";
					} catch (Exception e) {
						e.printStackTrace();
						value = query.getValue().toString();
					}
				} else {
					value = query.getValue().toString();
				}
				// The loop cuts field down to the text before the first dot and then finds no
				// further dot, so only the first segment is checked. If that property is a
				// Collection, the rule uses "has". For example, roles.name EXACT "admin" gives
				// roles.name has "admin".
				if (EntityQuery.EXACT == query.getBasicType()) {
					String field = query.getField();

					int index = 0;
					boolean hasCollectionField = false;
					while ((index = field.indexOf(".", index)) != -1) {
						field = field.substring(0, index);
						Class<?> type = entityInfo.getProperty(field).getType();
						if (Collection.class.isAssignableFrom(type)) {
							hasCollectionField = true;
							break;
						}
					}
					if (hasCollectionField) {
						return query.getField() + " has " + value;
					}
				}
				// For example, GREATER on age with 30 gives "age>30".
				return query.getField() + commonOpMap.get(query.getBasicType()) + value;
			} else if (query.getBasicType() == EntityQuery.PREFIX_LIKE) {
				// PREFIX_LIKE on name with "ab" gives name~="ab*". Any other basic type falls to
				// the next branch and gets wildcards on both sides.
				return query.getField() + "~=" + "\"" + query.getValue().toString() + "*" + "\"";
			} else {
				return query.getField() + "~=" + "\"" + "*" + query.getValue().toString() + "*" + "\"";
			}
		}
	}
	
	/**
	 * Same rendering as the two-argument form, but each field is written with rulePrefix in front.
	 * This undoes the prefix stripping done by filterRule2EntityQuery(rule, rulePrefix).
	 */
	public static String entityQuery2FilterRule(EntityQuery query, EntityInfo entityInfo,String rulePrefix) {
		if (query == null) {
			return null;
		}
		if (query.getLeft() != null || query.getRight() != null) {
			if (query.getLogicType() == AND || query.getLogicType() == OR) {// 将多个查询条件查出，如果存在多值查询，则需要()
				String left = entityQuery2FilterRule(query.getLeft(), entityInfo,rulePrefix);
				if (query.getLeft().logicType != INNER) {
					left = "(" + left + ")";
				}
				String right = entityQuery2FilterRule(query.getRight(), entityInfo,rulePrefix);
				if (query.getRight().logicType != INNER) {
					right = "(" + right + ")";
				}
				return left + ((query.getLogicType() == AND) ? "&" : "|") + right;
			} else {
				String right = entityQuery2FilterRule(query.getLeft() != null ? query.getLeft() : query.getRight(),
						entityInfo,rulePrefix);
				right = "!(" + right + ")";
				return right;
			}
		} else {
			if (commonOpMap.containsKey(query.getBasicType())) {
				String value;
				if (query.getValue() instanceof String) {
					String queryStr = (String) query.getValue();
					if (queryStr.startsWith("#{") && queryStr.endsWith("}")) {
						value = queryStr.substring("#{".length(), queryStr.length() - 1);
					} else {
						value = "\"" + query.getValue() + "\"";
					}
				} else if (query.getValue() instanceof Date) {
					try {
						value = "datetime '" + JavaType2AASTypeUtil.getGeneralData(query.getValue()).toString()
								+ "'";
					} catch (Exception e) {
						e.printStackTrace();
						value = query.getValue().toString();
					}
				} else {
					value = query.getValue().toString();
				}
				if (EntityQuery.EXACT == query.getBasicType()) {
					String field = query.getField();

					int index = 0;
					boolean hasCollectionField = false;
					while ((index = field.indexOf(".", index)) != -1) {
						field = field.substring(0, index);
						Class<?> type = entityInfo.getProperty(field).getType();
						if (Collection.class.isAssignableFrom(type)) {
							hasCollectionField = true;
							break;
						}
					}
					if (hasCollectionField) {
						return appendPrefix(query.getField(),rulePrefix) + " has " + value;
					}
				}
				return appendPrefix(query.getField(),rulePrefix) + commonOpMap.get(query.getBasicType()) + value;
			} else if (query.getBasicType() == EntityQuery.PREFIX_LIKE) {
				return appendPrefix(query.getField(),rulePrefix) + "~=" + "\"" + query.getValue().toString() + "*" + "\"";
			} else {
				return appendPrefix(query.getField(),rulePrefix) + "~=" + "\"" + "*" + query.getValue().toString() + "*" + "\"";
			}
		}
	}

	/**
	 * A null prefix leaves the field unchanged. Any other prefix is joined directly with no
	 * separator added.
	 */
	private static String appendPrefix(String field,String prefix){
		if(prefix==null){
			return field;
		}
		return prefix+field;
	}

	/**
	 * Same rendering as the two-argument form. The collection check here resolves the first path
	 * segment through the class pool for cls instead of through entity info.
	 */
	public static String entityQuery2FilterRule(EntityQuery query, ClassInfoPool pool, Class<?> cls) {
		if (query == null) {
			return null;
		}
		if (query.getLeft() != null || query.getRight() != null) {
			if (query.getLogicType() == AND || query.getLogicType() == OR) {// 将多个查询条件查出，如果存在多值查询，则需要()
				String left = entityQuery2FilterRule(query.getLeft(), pool, cls);
				if (query.getLeft().logicType != INNER) {
					left = "(" + left + ")";
				}
				String right = entityQuery2FilterRule(query.getRight(), pool, cls);
				if (query.getRight().logicType != INNER) {
					right = "(" + right + ")";
				}
				return left + ((query.getLogicType() == AND) ? "&" : "|") + right;
			} else {
				String right = entityQuery2FilterRule(query.getLeft() != null ? query.getLeft() : query.getRight(),
						pool, cls);
				right = "!(" + right + ")";
				return right;
			}
		} else {
			if (commonOpMap.containsKey(query.getBasicType())) {
				String value;
				if (query.getValue() instanceof String) {
					String queryStr = (String) query.getValue();
					if (queryStr.startsWith("#{") && queryStr.endsWith("}")) {
						value = queryStr.substring("#{".length(), queryStr.length() - 1);
					} else {
						value = "\"" + query.getValue() + "\"";
					}
				} else if (query.getValue() instanceof Date) {
					try {
						value = "datetime '" + JavaType2AASTypeUtil.getGeneralData(query.getValue()).toString()
								+ "'";
					} catch (Exception e) {
						e.printStackTrace();
						value = query.getValue().toString();
					}
				} else {
					value = query.getValue().toString();
				}
				if (EntityQuery.EXACT == query.getBasicType()) {
					String field = query.getField();

					int index = 0;
					boolean hasCollectionField = false;
					while ((index = field.indexOf(".", index)) != -1) {
						field = field.substring(0, index);
						Class<?> type = pool.resolvePropertity(cls, field).getType();
						if (Collection.class.isAssignableFrom(type)) {
							hasCollectionField = true;
							break;
						}
					}
					if (hasCollectionField) {
						return query.getField() + " has " + value;
					}
				}
				return query.getField() + commonOpMap.get(query.getBasicType()) + value;
			} else if (query.getBasicType() == EntityQuery.PREFIX_LIKE) {
				return query.getField() + "~=" + "\"" + query.getValue().toString() + "*" + "\"";
			} else {
				return query.getField() + "~=" + "\"" + "*" + query.getValue().toString() + "*" + "\"";
			}
		}
	}

	/**
	 * A null rule yields a null tree, and toEQL then writes no WHERE clause.
	 */
	public static EntityQuery filterRule2EntityQuery(String rule) throws PolicyRuleParseException {
		if (rule == null) {
			return null;
		}
		CompiledAST ast = PolicyRuleParseEx.parse(rule);
		return filterRule2EntityQuery(ast);
	}

	/**
	 * Splits on commas without trimming, so "a, b" yields "a" and " b". A null input yields the
	 * shared empty list, which cannot be modified.
	 */
	public static List<String> paresLazyFields(String loadRelations) {
		if (loadRelations == null) {
			return Collections.EMPTY_LIST;
		}
		List<String> lazyFields = new ArrayList<String>();
		for (String s : loadRelations.split("\\,")) {
			lazyFields.add(s);
		}
		return lazyFields;
	}

	/**
	 * Each entry must start with "+" for ascending or "-" for descending, and its position in the
	 * string becomes its index. For example, "+name,-age" gives name ascending at 0 and age
	 * descending at 1. An empty entry in the middle, as in "+a,,-b", makes charAt throw
	 * StringIndexOutOfBoundsException.
	 */
	public static List<SortFieldInfo> parseSortFieldInfoList(String sortString) throws PolicyRuleParseException {
		if (sortString == null) {
			return Collections.EMPTY_LIST;
		}
		List<SortFieldInfo> rt = new ArrayList<SortFieldInfo>();
		for (String sf : sortString.split("\\,")) {
			int t = sf.charAt(0);
			boolean isAsc = false;
			if (t == '+') {
				isAsc = true;
			} else if (t == '-') {
				isAsc = false;
			} else {
				throw new PolicyRuleParseException("expect '+' or '-', but meet " + ((char) t) + ", in '" + sf + "'");
			}
			rt.add(new SortFieldInfo(sf.substring(1), rt.size(), isAsc));
		}
		return rt;
	}
	
	public static EntityQuery filterRule2EntityQuery(String rule,String rulePrefix) throws PolicyRuleParseException {
		CompiledAST ast = PolicyRuleParseEx.parse(rule);
		return filterRule2EntityQuery(ast,rulePrefix);
	}

	/**
	 * Converts a parsed rule into a tree. When a field starts with rulePrefix, that prefix is
	 * removed. Binary operators take their operands from the first child and its next sibling.
	 */
	public static EntityQuery filterRule2EntityQuery(CompiledAST rule,String rulePrefix) throws PolicyRuleParseException {
		EntityQuery query = null;
		int type = rule.getType();
		switch (type) {
		case CompiledAST.OR:
		case CompiledAST.AND:
			EntityQuery lq = filterRule2EntityQuery(rule.getFirstChild(),rulePrefix);
			EntityQuery rq = filterRule2EntityQuery(rule.getFirstChild().getNextSibling(),rulePrefix);
			return new EntityQuery(type == CompiledAST.AND ? AND : OR, lq, rq);
		case CompiledAST.NOT:
			return createNotQuery(filterRule2EntityQuery(rule.getFirstChild(),rulePrefix));
		case CompiledAST.EQ:
		case CompiledAST.GT:
		case CompiledAST.LT:
		case CompiledAST.LE:
		case CompiledAST.GE:// comparison operators, see ruleOP2QueryOP
			query = new EntityQuery();
			query.setBasicType(ruleOP2QueryOP.get(type));
			String field = getField(rule.getFirstChild());
			Object value = null;
			// An identifier on the right side is kept as the macro "#{name}". toEJBQueryHelp
			// evaluates it when the query is built, and entityQuery2FilterRule unwraps it again.
			if (rule.getFirstChild().getNextSibling().getType() == CompiledAST.IDENT) {// keep as macro for later evaluation
				value = "#{" + rule.getFirstChild().getNextSibling().getCustomerData().toString() + "}";
			} else {
				value = getValue(rule.getFirstChild().getNextSibling());
			}
			if(rulePrefix!=null && field.startsWith(rulePrefix)){
				query.setField(field.substring(rulePrefix.length()));
			}else{
				query.setField(field);
			}
			query.setValue(value);
			return query;
		case CompiledAST.LIKE:
			query = new EntityQuery();
			String fd = getField(rule.getFirstChild());
			if(rulePrefix!=null && fd.startsWith(rulePrefix)){
				query.setField(fd.substring(rulePrefix.length()));
			}else{
				query.setField(fd);
			}
			
			String v = getValue(rule.getFirstChild().getNextSibling()).toString();
			// A pattern with a leading "*" loses its first and last characters, so "*ab*" becomes
			// LIKE "ab". Any other pattern loses only its last character, so "ab*" becomes
			// PREFIX_LIKE "ab".
			if (v.startsWith("*")) {
				query.setBasicType(EntityQuery.LIKE);
				query.setValue(v.substring(1).substring(0, v.length() - 2));
			} else {
				query.setBasicType(EntityQuery.PREFIX_LIKE);
				query.setValue(v.substring(0, v.length() - 1));
			}
			return query;
		case CompiledAST.HAS:
			// A "has" rule maps back to an EXACT query, which entityQuery2FilterRule renders as
			// "has" again when the path starts at a collection.
			String d = getField(rule.getFirstChild());
			if(rulePrefix!=null && d.startsWith(rulePrefix)){
				d=d.substring(rulePrefix.length());
			}
			return createExactQuery(d,
					getValue(rule.getFirstChild().getNextSibling()));
		}
		// Reached only for operators that no case above handles.
		throw new PolicyRuleParseException("not support op" + rule.toString());
	}
	/**
	 * Same conversion as the prefix form, with field names kept as written in the rule.
	 */
	public static EntityQuery filterRule2EntityQuery(CompiledAST rule) throws PolicyRuleParseException {
		EntityQuery query = null;
		int type = rule.getType();
		switch (type) {
		case CompiledAST.OR:
		case CompiledAST.AND:
			EntityQuery lq = filterRule2EntityQuery(rule.getFirstChild());
			EntityQuery rq = filterRule2EntityQuery(rule.getFirstChild().getNextSibling());
			return new EntityQuery(type == CompiledAST.AND ? AND : OR, lq, rq);
		case CompiledAST.NOT:
			return createNotQuery(filterRule2EntityQuery(rule.getFirstChild()));
		case CompiledAST.EQ:
		case CompiledAST.GT:
		case CompiledAST.LT:
		case CompiledAST.LE:
		case CompiledAST.GE:// comparison operators, see ruleOP2QueryOP
			query = new EntityQuery();
			query.setBasicType(ruleOP2QueryOP.get(type));
			String field = getField(rule.getFirstChild());
			Object value = null;
			if (rule.getFirstChild().getNextSibling().getType() == CompiledAST.IDENT) {// keep as macro for later evaluation
				value = "#{" + rule.getFirstChild().getNextSibling().getCustomerData().toString() + "}";
			} else {
				value = getValue(rule.getFirstChild().getNextSibling());
			}

			query.setField(field);
			query.setValue(value);
			return query;
		case CompiledAST.LIKE:
			query = new EntityQuery();
			query.setField(getField(rule.getFirstChild()));
			String v = getValue(rule.getFirstChild().getNextSibling()).toString();
			if (v.startsWith("*")) {
				query.setBasicType(EntityQuery.LIKE);
				query.setValue(v.substring(1).substring(0, v.length() - 2));
			} else {
				query.setBasicType(EntityQuery.PREFIX_LIKE);
				query.setValue(v.substring(0, v.length() - 1));
			}
			return query;
		case CompiledAST.HAS:
			return createExactQuery(getField(rule.getFirstChild()),
					getValue(rule.getFirstChild().getNextSibling()));
		}
		throw new PolicyRuleParseException("not support op" + rule.toString());
	}

	/**
	 * Only constant nodes are accepted as values. Any other node raises a parse exception with no
	 * message.
	 */
	private static Object getValue(CompiledAST valueAST) throws PolicyRuleParseException {
		int type = valueAST.getType();
		if (Interpreter.isConst(type)) {
			return valueAST.getValue().getObject();
		}
		throw new PolicyRuleParseException();
	}

	/**
	 * A field must be an identifier node, and its text is returned as the field path.
	 */
	private static String getField(CompiledAST fieldAST) throws PolicyRuleParseException {
		int type = fieldAST.getType();
		if (type != CompiledAST.IDENT) {
			throw new PolicyRuleParseException();
		}
		return fieldAST.getCustomerData().toString();
	}
}
