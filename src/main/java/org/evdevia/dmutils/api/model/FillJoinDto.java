package org.evdevia.dmutils.api.model;

import java.util.List;

/** A join DTO whose fill and select helpers live in a DAO. */
public class FillJoinDto {

    private final JoinDto dto;
    private final List<JoinDto> interfaces;

    public FillJoinDto(JoinDto dto, List<JoinDto> interfaces) {
        this.dto = dto;
        // The interfaces list is kept as given, not copied; an empty list means no interfaces.
        this.interfaces = interfaces;
    }

    public JoinDto getDto() {
        return dto;
    }

    /** Other join DTOs acting as interfaces of this one. */
    public List<JoinDto> getInterfaces() {
        return interfaces;
    }
}
