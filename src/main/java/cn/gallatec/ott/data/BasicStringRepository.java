/*
 * Repository contract for String-keyed entities. Its extra methods are implemented by
 * BasicRepositoryImpl, and Spring Data routes calls to them there.
 */
package cn.gallatec.ott.data;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * 主键为 String 的仓库
 */
@NoRepositoryBean
public interface BasicStringRepository<T> extends JpaRepository<T, String> {

    T find(String id);

    T update(T entity);

    long count(T example);

    /**
     * start is a row offset and size a row count.
     */
    List<T> find(T example, int start, int size);

    List<T> find(T example, int start, int size, Sort sort);
}
