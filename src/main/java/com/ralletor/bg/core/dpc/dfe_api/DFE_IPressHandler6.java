package com.ralletor.bg.core.dpc.dfe_api;

/**
 * Interface to the underneath press.
 *
 */
public interface DFE_IPressHandler6 extends DFE_IPressHandler5 {

    /**
     * Key for the CWFS JDF producer.
     */
    String sCwfsJdfProducer = "cwfsJdfProducer";
}
