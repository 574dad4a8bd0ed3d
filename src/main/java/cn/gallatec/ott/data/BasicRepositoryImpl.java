/*
 * Generic JPA repository base that the application's repository interfaces resolve to. save reads
 * the @Id field by reflection, assigns snowflake ids, and merges non-null fields into an already
 * stored row. update checks that the id exists and then delegates to save. The example queries
 * build one criteria predicate per non-null field. The field list is rebuilt by reflection on
 * every call, and nothing is cached between calls.
 */
package cn.gallatec.ott.data;

import cn.gallatec.ott.util.SnowflakeIdUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.criteria.Predicate;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ReflectionUtils;

/**
 * 仓库基类: 按主键查询、按非空字段保存与更新(无此主键时更新不写入)、按样例(非空字段, 含%的字符串用 like)统计与分页查询, 保存时为空的 Long 主键生成雪花 id
 */
public class BasicRepositoryImpl<T, ID extends Serializable> extends SimpleJpaRepository<T, ID> {

    /**
     * Used by update to read the entity's id through JPA metadata.
     */
    private final JpaEntityInformation<T, ?> entityInformation;

    public BasicRepositoryImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.entityInformation = entityInformation;
    }

    /**
     * A null id yields null instead of reaching findById, which rejects a null argument.
     */
    public T find(ID id) {
        return id == null ? null : findById(id).orElse(null);
    }

    /**
     * Without a stored row, or when the argument is that stored instance itself, the entity is
     * saved as given. Otherwise the argument's non-null fields are copied onto the stored row, so
     * nulls never clear columns. Example: stored {name:"a", sort:3} plus argument {id, sort:5}
     * saves {name:"a", sort:5}.
     */
    @Override
    @Transactional
    public <S extends T> S save(S entity) {
        Field idField = idField();
        Object id = ReflectionUtils.getField(idField, entity);
        // Only a null Long id is generated; ids of any other type stay as given, including null.
        if (Long.class.equals(idField.getType()) && id == null) {
            ReflectionUtils.setField(idField, entity, SnowflakeIdUtil.getSnowflakeIdUtil().nextId());
        }
        // id still holds the value read before generation, so a freshly generated id skips the
        // lookup and stored stays null, which leads to a plain insert.
        S stored = id == null ? null : (S) find((ID) id);
        // stored == entity when the argument is the managed instance already loaded in this
        // persistence context, where copying would change nothing.
        if (stored == null || stored == entity) {
            return super.save(entity);
        }
        // 已存在的行只写入非空字段
        for (Field field : fields()) {
            Object value = ReflectionUtils.getField(field, entity);
            if (value != null) {
                ReflectionUtils.setField(field, stored, value);
            }
        }
        return super.save(stored);
    }

    /**
     * Returns null without writing when the entity carries an id that no row holds. A null id
     * falls through to save, which inserts and, for Long ids, generates the id.
     */
    @Transactional
    public T update(T entity) {
        Object id = entityInformation.getId(entity);
        return id != null && find((ID) id) == null ? null : save(entity);
    }

    public long count(T example) {
        return count(matching(example));
    }

    /**
     * start is a row offset, not a page number; OnePage.getStart converts between the two.
     */
    public List<T> find(T example, int start, int size) {
        return find(example, start, size, Sort.unsorted());
    }

    public List<T> find(T example, int start, int size, Sort sort) {
        return getQuery(matching(example), sort).setFirstResult(start).setMaxResults(size).getResultList();
    }

    /**
     * Builds an AND of one predicate per non-null field of the example: strings containing %
     * become LIKE, and every other value becomes equality. Example: {code:"ab%", status:NORMAL}
     * gives code LIKE 'ab%' AND status = NORMAL. An example with no non-null fields gives an empty
     * conjunction, which matches all rows.
     */
    private Specification<T> matching(T example) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            for (Field field : fields()) {
                Object value = ReflectionUtils.getField(field, example);
                if (value instanceof String && ((String) value).contains("%")) {
                    predicates.add(cb.like(root.get(field.getName()), (String) value));
                } else if (value != null) {
                    predicates.add(cb.equal(root.get(field.getName()), value));
                }
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Walks the domain class and its superclasses, skipping static fields and making each field
     * accessible for the later reflective get and set calls.
     */
    private List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        ReflectionUtils.doWithFields(getDomainClass(), field -> {
            ReflectionUtils.makeAccessible(field);
            fields.add(field);
        }, field -> !Modifier.isStatic(field.getModifiers()));
        return fields;
    }

    private Field idField() {
        return fields().stream().filter(field -> field.isAnnotationPresent(Id.class)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no @Id on " + getDomainClass()));
    }
}
