package bradeRo;

import javax.ejb.EJBLocalObject;

/**
 * Локальный интерфейс для Энтити-бина приоритета.
 */
public interface PriorLocal extends EJBLocalObject {

/**
 * Возвращает id приоритета.
 */
    long getId();

/**
 * Возвращает название приоритета.
 */
    String getName();
}
