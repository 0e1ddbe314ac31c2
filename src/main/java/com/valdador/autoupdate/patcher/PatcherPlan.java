/*
 * Describes a pending patch run (server, patch ids, client credentials and an optional earliest
 * start time) and stores it as indented JSON in patcher.plan inside the patcher directory. save
 * and load each build a fresh Jackson mapper, and load returns empty when no plan file exists.
 */
package com.valdador.autoupdate.patcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.SneakyThrows;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PatcherPlan
{
	
	@NonNull
	URI serverURI;
	@NonNull
	String version;
    @NonNull
	List<UUID> patches;
    @NonNull
    List<String> rollbacks;
    @NonNull
    ClientContext client;
    Date applyAfter;
	
    public boolean shouldApply()
    {
        // A null applyAfter means the plan can be applied at once; otherwise it becomes due only
        // once the current time is strictly after applyAfter.
        return applyAfter == null || applyAfter.before(new Date());
    }
    
    @SneakyThrows
    public void save(Context context) 
    {
        // The patcher directory must already exist, because FileWriter does not create parent
        // directories.
        File patcherPlan = patcherPlan(context);
        try(
            FileWriter writer = new FileWriter(patcherPlan);
        )
        {
            json().writeValue(writer, this);
        }
    }
    
    @SneakyThrows
    public static Optional<PatcherPlan> load(Context context)
    {
        File patcherPlan = patcherPlan(context);
        if (patcherPlan.exists())
        {
            try(
                InputStream input = new FileInputStream(patcherPlan);
            )
            {
                // Jackson fills the object through the no-argument constructor and the setters. A
                // missing key leaves its field null, while an explicit null for a @NonNull field
                // is rejected by that field's setter.
                return Optional.of(json().readValue(input, PatcherPlan.class));
            }
        }
        else
        {
            return Optional.empty();
        }
    }
    
    private static File patcherPlan(Context context)
    {
        return new File(context.patcherDir(), "patcher.plan");
    }
    
    private static ObjectMapper json()
    {
        ObjectMapper json = new ObjectMapper();
        json.enable(SerializationFeature.INDENT_OUTPUT);
        return json;
    }
    
    
	@Data
	@Builder
	@NoArgsConstructor
    @AllArgsConstructor
	public static class ClientContext
	{
		ApiToken token;
		Environment environment;
	}

}
