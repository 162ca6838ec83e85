/*
 * Holds the app's fixed Spanish texts and its AWS settings as public static fields. These are a
 * list of motivational quotes, four greeting lists grouped by tone, a slot for the chosen
 * greeting, and an identity pool id with its region. No field is final, so any code can reassign a
 * field or replace array entries at run time.
 */
package com.cylevel.desktop_android.utils;

import com.amazonaws.regions.Regions;

public class MessageConstants {

    /**
     * Null until some code assigns it, because static reference fields start as null.
     */
    public static String selectedGreeting;

    /**
     * Quotes are plain sentences, some ending with a period and some without. The comma after the
     * last entry is allowed in a Java array initializer and adds no empty element.
     */
    public static String[] motivationalQuotes = {
            "Solos hacemos muy poco, juntos podemos hacer mucho.",
            "Lo que haces hoy mejorará en quién te convertirás mañana",
            "Apunta a la luna, si fallas podrías dar a una estrella",
            "No hay árbol que el viento no haya sacudido",
            "Mi vida ha estado llena de innumerables problemas, el 99% nunca han ocurrido",
            "Comienza ahora lo que serás de aquí en adelante",
            "No puede impedirse el viento, pero se pueden construir molinos",
            "Cree en ti y todo será posible",
            "No juzgues cada día por la cosecha que has obtenido sino por las semillas que has plantado",
            "No eres lo que logras, eres lo que superas",
            "Lo único que está entre tu meta y tú, es la historia que te sigues contando a ti mismo de por qué no puedes lograrla",
            "El dolor es temporal, rendirte es para siempre",
            "Si luchas puedes perder, si no luchas ya has perdido.",
            "No son nuestras habilidades las que muestran quienes somos sino nuestras elecciones",
            "Si tú sabes lo que vales, ve y consigue lo que mereces",
            "Tienes que hacer que ocurra",
            "Por muy alta que sea la montaña siempre hay un camino hacia la cima",
            "Cualquiera que no esté cometiendo errores es que no lo está intentándolo lo suficiente",
            "Siempre ten presente que: aquel que cojea, todavía camina",
            "Cuando todo parezca ir en tu contra recuerda que el avión despega contra el viento",
            "Las aguas tranquilas jamás hicieron a un marinero hábil",
            "No importa lo grande que sea el plato que tienes delante de ti, la única manera de comérselo es bocado a bocado.",
            "A veces no es cuestión de tener ideas nuevas sino dejar de tener ideas de las antiguas",
            "Convierte los muros que aparecen en tu vida en peldaños hacia tus objetivos",
            "Siempre es temprano para rendirse",
            "La emoción de ganar debe ser mayor al miedo de perder",
            "Cuanto más difícil es la victoria, mayor es la felicidad de ganar",
            "No puedes descubrir nuevos océanos a menos que tengas el coraje de perder de vista la costa",
            "No cuentes los días, haz que los días cuenten",
            "De todas las cosas que llevas puestas, tu actitud es la más importante",
            "Las gotas de lluvia horadan la piedra no por violencia sino por la caída constante",
            "Si siempre intentas ser normal, nunca sabrás lo increíble que puedes ser",
            "No mires hacia atrás con ira ni hacia adelante con miedo sino alrededor con atención",
            "No temas a los lunes, que te teman ellos a ti",
            "No lo intentes, hazlo o no lo hagas pero no lo intentes",
            "Si la vida te da un palo, haz una escoba y a volar",
            "No me digas las horas que trabajas, dime lo que consigues",
            "Sólo existen dos días al año en los que no se puede hacer nada y son: ayer y mañana",
            "Si te caes siete veces, levántate ocho",
            "Algunas personas quieren que algo ocurra, otras sueñan con qué pasará, otras hacen que suceda",
            "La acción más pequeña es mejor que la intención más grande",
            "Un viaje de 10.000 km empieza por un solo paso",
            "Lo que haces todos los días importa más que lo que haces de vez en cuando",
            "La mente es como un paracaídas, sólo funciona si la tenemos abierta",
            "El ayer es historia, el mañana es un misterio, y el hoy es un obsequio, por eso se llama presente",
            "El 90% del éxito simplemente se basa en insistir",
            "La única parte donde el éxito aparece antes que el trabajo es en el diccionario",

    };

    /**
     * The four greeting lists overlap heavily and differ in length: 16, 15, 17 and 14 entries in
     * the order declared. An index that is valid in one list may be out of range in another.
     */
    public static String[] greetingsFriendly = {
            "Dame una sonrisa",
            "Ole tu cara bonita",
            "Cada día me gustas más",
            "Regálame una sonrisa",
            "Que te vaya bonito",
            "Tú sí que vales",
            "El mundo te espera",
            "Hola cosa bonita",
            "A disfrutar",
            "Un abrazo grande",
            "Hasta luego bombón",
            "¡Estás fenomenal!",
            "Buen apetito",
            "Que aproveche",
            "Tómate un respiro",
            "Eres buen@ y lo sabes"
    };

    /**
     * "A por ellos " ends with a space, here and in greetingsCheerful, so it is not equal to the
     * same text without the space.
     */
    public static String[] greetingsMorning = {
            "Dame una sonrisa",
            "Hoy te veo bien",
            "Ole tu cara bonita",
            "Que ganas tenía de verte",
            "Cada día me gustas más",
            "Regálame una sonrisa",
            "Hoy va a ser un gran día",
            "Que te vaya bonito",
            "A por ellos ",
            "Abre los ojos y disfruta",
            "Hola cosa bonita",
            "Qué ilusión verte",
            "Un abrazo grande",
            "¡Estás fenomenal!",
            "Eres buen@ y lo sabes"
    };

    /**
     * "Tu sí que vales" here has no accent on "Tu", unlike greetingsFriendly, so the two are
     * distinct strings.
     */
    public static String[] greetingsEncouraging = {
            "Dame una sonrisa",
            "Ole tu cara bonita",
            "Cada día me gustas más",
            "Que pases un buen día",
            "A comerse el mundo",
            "Regálame una sonrisa",
            "Que te vaya bonito",
            "Tu sí que vales",
            "El mundo te espera",
            "Hola cosa bonita",
            "A disfrutar",
            "Un abrazo grande",
            "¡Toma ya! Mañana más",
            "Hasta luego bombón",
            "¡Estás fenomenal!",
            "Tómate un respiro",
            "Eres buen@ y lo sabes"
    };

    /**
     * Every greeting list starts with "Dame una sonrisa", so index 0 gives the same text in all
     * four lists.
     */
    public static String[] greetingsCheerful = {
            "Dame una sonrisa",
            "Ole tu cara bonita",
            "Que ganas tenía de verte",
            "Cada día me gustas más",
            "A comerse el mundo",
            "Regálame una sonrisa",
            "Que te vaya bonito",
            "A por ellos ",
            "Abre los ojos y disfruta",
            "Hola cosa bonita",
            "Qué ilusión verte",
            "Un abrazo grande",
            "¡Estás fenomenal!",
            "Eres buen@ y lo sabes"
    };

    /**
     * The part before the colon names the pool's region and has to agree with awsRegion below.
     */
    public static String identityPoolId = "us-west-2:YOUR_IDENTITY_POOL_ID";

    /**
     * US_WEST_2 corresponds to the us-west-2 prefix of identityPoolId above.
     */
    public static Regions awsRegion = Regions.US_WEST_2;
}
