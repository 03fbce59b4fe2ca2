package cl.sellania.newradioomega;

/**
 * One entry of a playlist: the title and the description shown in its row, the address of its
 * image, and the stream address that a click on the row resolves.
 */
public class Post {
    private final String titulo;
    private final String descripcion;
    private final String imagen;
    private final String url;

    public Post(String titulo, String descripcion, String imagen, String url) {
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.imagen = imagen;
        this.url = url;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getImagen() {
        return imagen;
    }

    public String getUrl() {
        return url;
    }
}
