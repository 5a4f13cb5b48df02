package com.IXVETEC.FruitsLoop;

import unnamed.PartialFlashBaseService;

/**
 * micro:bit BLE Partial Flash Service
 */
public class MicrobitPfService extends PartialFlashBaseService {
}
