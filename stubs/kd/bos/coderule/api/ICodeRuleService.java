// Stand-in for the host platform's code rule service: numbers bills from a counter.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** Takes the next number of the entity's counter. */
    String getNumber(String entityNumber, DynamicObject data, Object orgId);

    /** The number the next getNumber would take, without taking it. */
    String readNumber(String entityNumber, DynamicObject data, Object orgId);
}
