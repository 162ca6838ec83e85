package com.cylevel.desktop_android.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cylevel.desktop_android.R;
import com.cylevel.desktop_android.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @After
    public void tearDown() {
        TestApp.stop();
    }

    @Test
    public void storedSessionWithOneCompanyOpensTheMainScreen() {
        ModulosActivity main = TestApp.signIn("mostrador@empresa.example", "mostrador1");
        assertEquals("Grupo_10", TestApp.prefs().readString("ID_COLECCION"));
        assertEquals("Empresa_1", TestApp.prefs().readString("ID_COLECCION_ANTIGUO"));
        assertEquals("Cylevel Servicios", ((TextView) main.findViewById(R.id.modulos_company_name)).getText().toString());
    }
}
