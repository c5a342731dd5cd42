// Replacement for the sibling tax application's factory of the handlers of declarations
// downloaded from the tax bureau: one handler per declaration type.
package kd.taxc.bdtaxr.business.mq.consumer.taxbureau.nxx.factory;

import kd.taxc.bdtaxr.business.mq.consumer.taxbureau.nxx.service.NxxDataService;

public class NxxDataServiceFactory {

    public static NxxDataService createHandler(String type) {
        return new NxxDataService(type);
    }
}
