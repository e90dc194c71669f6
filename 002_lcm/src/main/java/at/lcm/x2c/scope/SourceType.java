/*
 * Source kinds, each fixed to a short identifier that getIdentifier hands out as a source's type
 * id.
 */
package at.lcm.x2c.scope;

enum SourceType {
    ADDRESS ((short) 0),
    CONTROL_BLOCK ((short) 1),
    INPORT_BLOCK ((short) 2),
    OUTPORT_BLOCK ((short) 3);

    private short identifier;
    
    private SourceType(short identifier) {
        this.identifier = identifier;
    }
    
    short getIdentifier() {
        return identifier;
    }
    
}
